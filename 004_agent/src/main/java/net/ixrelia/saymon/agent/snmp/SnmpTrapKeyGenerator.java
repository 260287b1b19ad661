package net.ixrelia.saymon.agent.snmp;

import net.ixrelia.saymon.agent.backend.message.SnmpTrapNotification;

/**
 * A component that is used to generate string key for SNMP trap notification.
 */
public interface SnmpTrapKeyGenerator {
    /**
     * Returns the string key for the given notification. The shown implementation bases the key on
     * the trap's source address.
     */
    String generateKey(SnmpTrapNotification trapNotification);
}

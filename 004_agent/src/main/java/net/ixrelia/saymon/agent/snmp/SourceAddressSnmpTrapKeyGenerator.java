package net.ixrelia.saymon.agent.snmp;

import java.net.InetAddress;

import net.ixrelia.saymon.agent.backend.message.SnmpTrapNotification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.IpAddress;
import org.springframework.stereotype.Component;

/**
 * Generates trap key based on agent source address.
 */
@Component
public class SourceAddressSnmpTrapKeyGenerator
        implements SnmpTrapKeyGenerator {

    private static final Logger logger = LoggerFactory.getLogger(SourceAddressSnmpTrapKeyGenerator.class);

    /**
     * The dotted string form of the snmpTrapAddress OID, used to look up the proxy-forwarded
     * address among the trap bindings.
     */
    private final static String proxyForwardedAddressOid = SnmpConstants.snmpTrapAddress.toDottedString();
    private final static String unknownAddress = IpAddress.ANY_IPADDRESS.getHostAddress();

    @Override
    public String generateKey(final SnmpTrapNotification trapNotification) {
        final SnmpTrapNotification.Trap trap = trapNotification.payload();

        final InetAddress networkPeerAddress = trap.senderAddress();
        logger.debug("Network peer address {}.", networkPeerAddress);
        String key = networkPeerAddress.getHostAddress();

        // SNMP v1 messages has agent address included directly into message.
        // Use this address instead of network peer address (e.g. if message is reported through proxy)
        if (trap instanceof SnmpTrapNotification.TrapV1) {
            final InetAddress snmpV1agentAddress = ((SnmpTrapNotification.TrapV1) trap).agentAddress();
            logger.debug("SNMPv1 agent address {}.", snmpV1agentAddress);
            if (!IpAddress.ANY_IPADDRESS.equals(snmpV1agentAddress)) {
                key = snmpV1agentAddress.getHostAddress();
            }
        } else { // SNMP v2c / v3
            // SNMP v2c/v3 messages has SNMP trap address OID in the message.
            // If trap was forwarded through other listener (proxy) the real agent address may be present in this field
            // Use this address instead of network peer address.
            final String proxyForwardedAddress = trap.bindings().get(proxyForwardedAddressOid);
            logger.debug("SNMPv2c/SNMPv3 proxy-forwarded address {}.", proxyForwardedAddress);
            if (proxyForwardedAddress != null && !unknownAddress.equals(proxyForwardedAddress)) {
                key = proxyForwardedAddress;
            }
        }

        logger.debug("SNMP trap generated key {}.", key);
        return key;
    }
}

/*
 * Wraps a received SNMP trap with the id of the agent reporting it. The v1 and v2c factories copy
 * the PDU data into a Trap or its TrapV1 subclass, turning each variable binding into an entry
 * keyed by the OID in dotted form with the variable's text as value. payload() returns the common
 * Trap type, so v1-only fields need a cast. Every class here is built only through these
 * factories, since all constructors are private.
 */
package net.ixrelia.saymon.agent.backend.message;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Snapshot of the incoming trap PDU
 *
 * Represents trap-PDU version v1 or v2c, serves as a wrapper for classes {@link Trap} and {@link TrapV1}
 * located inside of this very component.
 *
 * The v1 trap contains extra fields in comparison with v2c.
 */
public class SnmpTrapNotification {
    /**
     * Shared by every Trap instance to log duplicate OIDs during binding conversion.
     */
    private static final Logger logger = LoggerFactory.getLogger(SnmpTrapNotification.class);

    private final String agentId;
    private final Trap payload;

    private SnmpTrapNotification(String agentId, Trap payload) {
        this.agentId = Objects.requireNonNull(agentId, "agentId could not be null");
        this.payload = Objects.requireNonNull(payload, "payload could not be null");
    }

    /**
     * The v1 form adds agent address, enterprise OID and the generic and specific trap numbers to
     * the sender address and bindings.
     */
    public static SnmpTrapNotification v1(String agentId, InetAddress senderAddress, InetAddress agentAddress, OID enterpriseOid, int genericTrap, int specificTrap, Collection<? extends VariableBinding> bindings) {
        final var trap = new TrapV1(senderAddress, agentAddress, enterpriseOid, genericTrap, specificTrap, bindings);
        return new SnmpTrapNotification(agentId, trap);
    }

    public static SnmpTrapNotification v2c(String agentId, InetAddress senderAddress, Collection<? extends VariableBinding> bindings) {
        final var trap = new Trap(senderAddress, bindings);
        return new SnmpTrapNotification(agentId, trap);
    }

    public String agentId() {
        return agentId;
    }

    public Trap payload() {
        return payload;
    }

    @Override
    public String toString() {
        return "SnmpTrapNotification{" +
                "agentId='" + agentId + '\'' +
                ", payload=" + payload +
                '}';
    }

    public static class Trap {
        /**
         * Protected so TrapV1.toString can print them.
         */
        final protected InetAddress senderAddress;
        final protected Map<String, String> bindings;

        private Trap(InetAddress senderAddress, Collection<? extends VariableBinding> bindings) {
            this.senderAddress = Objects.requireNonNull(senderAddress, "senderAddress could not be null");
            // Collectors.toMap with a merge function adds entries through Map.merge. Tracing
            // bindings with OIDs A, A, A: the first is stored, the second removes A, and the third
            // finds A absent and stores its value, so an odd count keeps the last value and an
            // even count drops the OID. toMap gives no guarantee of binding order.
            this.bindings = Objects.requireNonNull(bindings, "bindings could not be null").stream()
                    .collect(Collectors.toMap(
                            binding -> binding.getOid().toDottedString(),
                            binding -> binding.getVariable().toString(),
                            (variableValue1, variableValue2) -> {
                                // Returning null removes the conflicting OID from the map
                                logger.info("PDU has conflicting variable bindings with same OID. Duplicate bindings will be dropped. But most likely this trap is malformed.");
                                return null;
                            }
                    ));
        }

        public InetAddress senderAddress() {
            return senderAddress;
        }

        public Map<String, String> bindings() {
            return bindings;
        }

        @Override
        public String toString() {
            return "Trap{" +
                    "senderAddress=" + senderAddress +
                    ", bindings=" + bindings +
                    '}';
        }
    }

    /**
     * Extends Trap with the fields only a v1 PDU carries; it reuses the parent's binding
     * conversion.
     */
    public static class TrapV1 extends Trap {
        private final InetAddress agentAddress;
        private final String enterpriseOid;
        private final int genericTrap;
        private final int specificTrap;

        private TrapV1(InetAddress senderAddress, InetAddress agentAddress, OID enterpriseOid, int genericTrap, int specificTrap, Collection<? extends VariableBinding> bindings) {
            // Sender address and bindings are checked and converted first, so a null there fails
            // before agentAddress is checked.
            super(senderAddress, bindings);
            this.agentAddress = Objects.requireNonNull(agentAddress, "agentAddress could not be null");
            // Stored as dotted text, the same form as the binding keys; the trap numbers are kept
            // as given without range checks.
            this.enterpriseOid = Objects.requireNonNull(enterpriseOid, "enterpriseOid could not be null").toDottedString();
            this.genericTrap = genericTrap;
            this.specificTrap = specificTrap;
        }

        public InetAddress agentAddress() {
            return agentAddress;
        }

        public String enterpriseOid() {
            return enterpriseOid;
        }

        public int genericTrap() {
            return genericTrap;
        }

        public int specificTrap() {
            return specificTrap;
        }

        @Override
        public String toString() {
            return "TrapV1{" +
                    "agentAddress=" + agentAddress +
                    ", enterpriseOid='" + enterpriseOid + '\'' +
                    ", genericTrap=" + genericTrap +
                    ", specificTrap=" + specificTrap +
                    ", senderAddress=" + senderAddress +
                    ", bindings=" + bindings +
                    '}';
        }
    }
}

/*
 * Builds an immutable message reporting one discovered network host for an agent. The static host
 * factory turns an InetAddress and a schema version into a Host payload and pairs it with the
 * agent id; both constructors are private, so that factory is the only way to create either class.
 */
package net.ixrelia.saymon.agent.backend.message;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import net.ixrelia.saymon.agent.discovery.ResourceType;

/**
 * Agent-specific notification about a host, which was discovered by the agent.
 */
public class NetworkDiscoveryNotification {
    private final String agentId;
    private final Host payload;

    private NetworkDiscoveryNotification(String agentId, Host payload) {
        // The host factory always passes a non-null payload, so from there only a null agentId can
        // fail here.
        this.agentId = Objects.requireNonNull(agentId, "agentId could not be null");
        this.payload = Objects.requireNonNull(payload, "payload could not be null");
    }

    public static NetworkDiscoveryNotification host(String agentId, InetAddress address, int schemaVersion) {
        final var host = new NetworkDiscoveryNotification.Host(address, schemaVersion);
        return new NetworkDiscoveryNotification(agentId, host);
    }

    public String agentId() {
        return agentId;
    }

    public Host payload() {
        return payload;
    }

    @Override
    public String toString() {
        return "NetworkDiscoveryNotification{" +
                "agentId='" + agentId + '\'' +
                ", payload=" + payload +
                '}';
    }

    public static class Host {
        private final String discoveryId;
        /**
         * Fixed for every instance; callers cannot choose another resource type.
         */
        private final ResourceType resourceType = ResourceType.NETWORK_HOST;
        private final int schemaVersion;
        private final Map<?, ?> resourceData;

        private Host(InetAddress address, int schemaVersion) {
            // A null address fails here, before Map.of, which would also reject it; the id is the
            // textual IP address, with no host name lookup.
            this.discoveryId = Objects.requireNonNull(address, "address could not be null").getHostAddress();
            this.schemaVersion = schemaVersion;
            // Map.of gives an unmodifiable map; attributes always starts as an empty list.
            this.resourceData = Map.of(
                    "address", address,
                    "attributes", Collections.emptyList()
            );
        }

        public String discoveryId() {
            return discoveryId;
        }

        public ResourceType resourceType() {
            return resourceType;
        }

        public int schemaVersion() {
            return schemaVersion;
        }

        public Map<?, ?> resourceData() {
            return resourceData;
        }

        @Override
        public String toString() {
            return "Host{" +
                    "discoveryId='" + discoveryId + '\'' +
                    ", resourceType=" + resourceType +
                    ", schemaVersion=" + schemaVersion +
                    ", resourceData=" + resourceData +
                    '}';
        }
    }
}

/*
 * Immutable registration request: a required registration id plus a Host built from an optional
 * address string and host name, with a fixed type tag.
 */
package net.ixrelia.saymon.agent.backend.message;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Agent registration request message: agent registration identity and host information
 *
 * <ul>
 *     <li><b>registrationId</b> - mandatory attribute</li>
 *     <li><b>ip</b> - string representation of agent's address, non-mandatory</li>
 *     <li><b>name</b> - agent's host name, non-mandatory</li>
 * </ul>
 */
public class AgentRegistrationRequest {
    /**
     * Constant for every instance and not exposed by any accessor or toString.
     */
    final private String type = "agent-registration";
    final private String registrationId;
    final private Host host;

    public AgentRegistrationRequest(String registrationId, @Nullable String ip, @Nullable String name) {
        this.registrationId = Objects.requireNonNull(registrationId, "registrationId could not be null");
        // Host is created even when both ip and name are null, so host() never returns null.
        this.host = new Host(ip, name);
    }

    public String registrationId() {
        return registrationId;
    }

    public Host host() {
        return host;
    }

    @Override
    public String toString() {
        return "AgentRegistrationRequest{" +
                "registrationId=" + registrationId +
                ", host=" + host +
                '}';
    }

    /**
     * Plain holder with no validation; either value may be null.
     */
    public static class Host {
        final private String ip;
        final private String name;

        public Host(@Nullable String ip, @Nullable String name) {
            this.ip = ip;
            this.name = name;
        }

        @Nullable
        public String ip() {
            return ip;
        }

        @Nullable
        public String name() {
            return name;
        }

        @Override
        public String toString() {
            // Null values print as the text null inside the quotes, for example ip='null'.
            return "Host{" +
                    "ip='" + ip + '\'' +
                    ", name='" + name + '\'' +
                    '}';
        }
    }
}

/*
 * Immutable acknowledgement message holding a required registration id and a fixed type tag.
 */
package net.ixrelia.saymon.agent.backend.message;

import java.util.Objects;

/**
 * Agent registration acknowledgement message, carrying only the {@link #registrationId}.
 */
public class AgentRegistrationAcknowledgement {
    /**
     * Same constant for every instance; no accessor or toString exposes it.
     */
    final private String type = "agent-registration-ack";
    final private String registrationId;

    public AgentRegistrationAcknowledgement(String registrationId) {
        // A null id throws NullPointerException with this message.
        this.registrationId = Objects.requireNonNull(registrationId, "registrationId could not be null");
    }

    public String registrationId() {
        return registrationId;
    }

    @Override
    public String toString() {
        return "AgentRegistrationAcknowledgement{" +
                "registrationId=" + registrationId +
                '}';
    }
}

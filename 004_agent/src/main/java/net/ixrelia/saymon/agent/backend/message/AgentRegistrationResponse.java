package net.ixrelia.saymon.agent.backend.message;

/**
 * Agent registration response, which tells an agent its identifier.
 *
 * {@link #agentId} is the only field of this entity.
 */
public class AgentRegistrationResponse {
    /**
     * No constructor or setter in this class assigns agentId, so it stays null unless set from
     * outside the class's own code.
     */
    private String agentId;

    public String agentId() {
        return agentId;
    }

    @Override
    public String toString() {
        return "AgentRegistrationResponse{" +
                "agentId='" + agentId + '\'' +
                '}';
    }
}

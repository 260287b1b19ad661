/*
 * Control poll messages that carry only an agent id; the subtype alone says which poll is meant,
 * an application update or agent tasks.
 */
package net.ixrelia.saymon.agent.backend.message;

import java.util.Objects;

/**
 * Internal message definition: poll entity, designed to represent control message
 */
public abstract class Poll {
    /**
     * Protected so the subclasses' toString can read it directly.
     */
    final protected String agentId;

    /**
     * Private, so only the classes nested in Poll can extend it; a null agentId throws.
     */
    private Poll(String agentId) {
        this.agentId = Objects.requireNonNull(agentId, "agentId could not be null");
    }

    public String agentId() {
        return agentId;
    }

    public static class ApplicationUpdate extends Poll {
        public ApplicationUpdate(String agentId) {
            super(agentId);
        }

        @Override
        public String toString() {
            return "Poll.ApplicationUpdate{" +
                    "agentId='" + agentId + '\'' +
                    '}';
        }
    }

    public static class AgentTasks extends Poll {
        public AgentTasks(String agentId) {
            super(agentId);
        }

        @Override
        public String toString() {
            return "Poll.AgentTasks{" +
                    "agentId='" + agentId + '\'' +
                    '}';
        }
    }
}

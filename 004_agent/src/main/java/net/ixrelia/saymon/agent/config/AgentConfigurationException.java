/*
 * Unchecked exception for configuration problems, with or without an underlying cause.
 */
package net.ixrelia.saymon.agent.config;

/**
 * A configuration problem that stops start-up. Unchecked, so it can leave lambdas and bean methods.
 */
public class AgentConfigurationException extends RuntimeException {
    public AgentConfigurationException(String message) {
        super(message);
    }

    public AgentConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}

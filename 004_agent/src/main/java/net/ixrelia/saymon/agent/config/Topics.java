/*
 * Resolves every outgoing topic name once, at construction, from the agent.topics.* map with
 * built-in defaults. The syslog topic is the exception: it is passed in separately and has no
 * default. The getters return these fixed names, and only the registration response topic is
 * computed on each call.
 */
package net.ixrelia.saymon.agent.config;

import java.util.Map;
import java.util.Objects;

/**
 * Names of the topics the agent sends to, each overridable by its {@code agent.topics.*} key.
 * The registration response topic is per registration: its prefix followed by the registration id.
 */
public class Topics {

    private final String sensorTaskResults;
    private final String snmpTraps;
    private final String syslogEvents;
    private final String networkDiscovery;
    private final String agentRegistration;
    private final String agentRegistrationResponsePrefix;
    private final String applicationUpdatePoll;
    private final String agentTasksPoll;
    private final String apiHandlerResponses;

    /**
     * @param topics configuration entries whose keys start with "agent.topics.", keys in full
     * @param syslogEvents the syslog server's sink topic (agent.syslog.server.sink-topic)
     */
    public Topics(Map<String, String> topics, String syslogEvents) {
        // Only the map itself must be non-null; a missing key falls back to its default, and keys
        // must be given in full, such as "agent.topics.snmp-traps".
        Objects.requireNonNull(topics, "topics could not be null");
        this.sensorTaskResults = topics.getOrDefault("agent.topics.task-results", "AGENT_TASK_RESULTS");
        this.snmpTraps = topics.getOrDefault("agent.topics.snmp-traps", "AGENT_SNMP_TRAPS");
        // There is no default here: a null sink topic fails construction with
        // NullPointerException.
        this.syslogEvents = Objects.requireNonNull(syslogEvents, "syslogEvents could not be null");
        this.networkDiscovery = topics.getOrDefault("agent.topics.network-discovery", "AGENT_NETWORK_DISCOVERY");
        this.agentRegistration = topics.getOrDefault("agent.topics.registration", "AGENT_REGISTRATION");
        // The default prefix ends in an underscore because nothing is inserted between the prefix
        // and the id.
        this.agentRegistrationResponsePrefix = topics.getOrDefault("agent.topics.registration-response-prefix", "AGENT_REGISTRATION_");
        this.applicationUpdatePoll = topics.getOrDefault("agent.topics.update-poll", "AGENT_UPDATE_POLL");
        this.agentTasksPoll = topics.getOrDefault("agent.topics.tasks-poll", "AGENT_TASKS_POLL");
        this.apiHandlerResponses = topics.getOrDefault("agent.topics.api-responses", "AGENT_API_RESPONSES");
    }

    public String sensorTaskResults() {
        return sensorTaskResults;
    }

    public String snmpTraps() {
        return snmpTraps;
    }

    public String syslogEvents() {
        return syslogEvents;
    }

    public String networkDiscovery() {
        return networkDiscovery;
    }

    /**
     * Registration requests and their acknowledgements both go here.
     */
    public String agentRegistration() {
        return agentRegistration;
    }

    /**
     * The topic the server answers one registration on, e.g. "AGENT_REGISTRATION_01J..." .
     */
    public String agentRegistrationResponse(String registrationId) {
        // Plain concatenation with no separator; a null id ends the name with the text "null".
        return agentRegistrationResponsePrefix + registrationId;
    }

    public String applicationUpdatePoll() {
        return applicationUpdatePoll;
    }

    public String agentTasksPoll() {
        return agentTasksPoll;
    }

    public String apiHandlerResponses() {
        return apiHandlerResponses;
    }
}

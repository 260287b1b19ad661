/*
 * Declares the agent's outbound channel to the server. There is one publish overload per message
 * kind: task results, SNMP traps, syslog events, discovery notifications, registration messages,
 * polls and API replies. Each returns a Future<?>, and closing comes from AutoCloseable.
 */
package net.ixrelia.saymon.agent.backend;

import java.util.concurrent.Future;

import net.ixrelia.saymon.agent.backend.api.APIHandlerResponse;
import net.ixrelia.saymon.agent.backend.message.AgentRegistrationAcknowledgement;
import net.ixrelia.saymon.agent.backend.message.AgentRegistrationRequest;
import net.ixrelia.saymon.agent.backend.message.NetworkDiscoveryNotification;
import net.ixrelia.saymon.agent.backend.message.Poll;
import net.ixrelia.saymon.agent.backend.message.SensorTaskResult;
import net.ixrelia.saymon.agent.backend.message.SnmpTrapNotification;
import net.ixrelia.saymon.agent.syslog.SyslogEvent;

public interface MessagePublisher extends AutoCloseable {
    Future<?> publish(SensorTaskResult sensorTaskResult);

    Future<?> publish(SnmpTrapNotification snmpTrapNotification);

    Future<?> publish(SyslogEvent syslogEvent);

    Future<?> publish(NetworkDiscoveryNotification discoveryNotification);

    Future<?> publish(AgentRegistrationRequest registrationRequest);

    Future<?> publish(AgentRegistrationAcknowledgement registrationAcknowledgement);

    /**
     * The message handler publishes both kinds of poll each time its subscription is established.
     */
    Future<?> publish(Poll.ApplicationUpdate applicationUpdate);

    Future<?> publish(Poll.AgentTasks agentTasks);

    /**
     * Carries an API handler's reply, which holds either a response or an error, together with the
     * request id.
     */
    Future<?> publish(APIHandlerResponse response);
}

/*
 * Gives the agent its id, registering with the server on first use when none is configured.
 * agentId() is synchronized and caches the result, so concurrent first callers block until the one
 * registration ends and then all get the same id. register wires a subscription to a
 * CompletableFuture: the on-subscribed callback sends the first request, the message handler
 * completes the future, the keep-running condition turns false once the future is done, and
 * subscription errors complete it exceptionally. The calling thread waits on the future in timed
 * steps and republishes the request after each timeout.
 */
package net.ixrelia.saymon.agent.backend;

import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.ixrelia.saymon.agent.backend.message.AgentRegistrationAcknowledgement;
import net.ixrelia.saymon.agent.backend.message.AgentRegistrationRequest;
import net.ixrelia.saymon.agent.backend.message.AgentRegistrationResponse;
import net.ixrelia.saymon.agent.config.AgentConfigurationException;
import net.ixrelia.saymon.agent.config.AgentProperties;
import net.ixrelia.saymon.agent.config.Topics;
import net.ixrelia.saymon.agent.util.ULID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The agent's identifier: {@code agent.id} from the configuration or, without it, the one the
 * server gives on registration. Registration happens once, at the first call, which waits for it:
 * <ol>
 *     <li>subscribe to the registration's own response topic ({@link Topics#agentRegistrationResponse});</li>
 *     <li>once subscribed, publish an {@link AgentRegistrationRequest} with a new registration id and
 *     this host's address and name, again every {@value #requestRepeatSeconds} seconds without a reply;</li>
 *     <li>take the id from the first {@link AgentRegistrationResponse} that holds one, and publish an
 *     {@link AgentRegistrationAcknowledgement} with the registration id.</li>
 * </ol>
 * The id is kept in memory only: without {@code agent.id}, every start registers anew.
 */
@Component
public class AgentIdDataSource {

    private static final Logger logger = LoggerFactory.getLogger(AgentIdDataSource.class);
    private static final long requestRepeatSeconds = 30;

    private final AgentProperties agentProperties;
    private final MessagePublisher messagePublisher;
    private final MessageSubscriber messageSubscriber;
    private final Gson gson;

    private String agentId;

    public AgentIdDataSource(AgentProperties agentProperties, MessagePublisher messagePublisher, MessageSubscriber messageSubscriber, Gson gson) {
        this.agentProperties = agentProperties;
        this.messagePublisher = messagePublisher;
        this.messageSubscriber = messageSubscriber;
        this.gson = gson;
    }

    public synchronized String agentId() {
        if (agentId == null) {
            // register runs only when agent.id is absent. If it throws, agentId stays null, so the
            // next call tries again.
            agentId = agentProperties.agentId().orElseGet(this::register);
        }
        return agentId;
    }

    private String register() {
        // A new ULID per attempt makes both the response topic and the subscription name unique to
        // this registration.
        final String registrationId = new ULID().nextULID();
        final String responseTopic = agentProperties.topics().agentRegistrationResponse(registrationId);
        final AgentRegistrationRequest request = registrationRequest(registrationId);
        final var response = new CompletableFuture<String>();
        logger.info("agent.id is not configured. Register the agent: {}, response topic {}.", request, responseTopic);

        messageSubscriber.subscribe(
            "AgentRegistration-" + registrationId,
            List.of(responseTopic),
            Duration.ofSeconds(1),
            subscription -> messagePublisher.publish(request),
            message -> {
                try {
                    final var registrationResponse = gson.fromJson(message.body(), AgentRegistrationResponse.class);
                    // A missing or blank id, or JSON that will not parse, is only logged. The
                    // future stays incomplete, so the request keeps being repeated.
                    if (registrationResponse != null && registrationResponse.agentId() != null && !registrationResponse.agentId().isBlank()) {
                        response.complete(registrationResponse.agentId());
                    } else {
                        logger.warn("Registration response without agent id: {}.", message);
                    }
                } catch (Exception ex) {
                    logger.warn("Invalid registration response {}. {}", message, ex.getMessage());
                }
                return true;
            },
            () -> !response.isDone(),
            response::completeExceptionally
        );

        try {
            while (true) {
                try {
                    // The first request was sent by the on-subscribed callback; each later one
                    // follows a 30-second timeout here.
                    final String id = response.get(requestRepeatSeconds, TimeUnit.SECONDS);
                    logger.info("Agent registered with id {}.", id);
                    // The acknowledgement carries the registration id and is published before the
                    // id is returned and cached.
                    messagePublisher.publish(new AgentRegistrationAcknowledgement(registrationId));
                    return id;
                } catch (TimeoutException ex) {
                    logger.info("No registration response on {} yet. Repeat the registration request.", responseTopic);
                    messagePublisher.publish(request);
                }
            }
        } catch (ExecutionException ex) {
            // Only completeExceptionally, handed to the subscriber as its error callback, leads
            // here; the underlying cause is wrapped.
            throw new AgentConfigurationException("Agent registration failed (agent.id is not configured).", ex.getCause());
        } catch (InterruptedException ex) {
            // Restores the interrupt flag. cancel(false) marks the future done, which also ends
            // the subscription through its keep-running condition.
            Thread.currentThread().interrupt();
            response.cancel(false);
            throw new AgentConfigurationException("Agent registration interrupted (agent.id is not configured).", ex);
        }
    }

    private static AgentRegistrationRequest registrationRequest(String registrationId) {
        try {
            final InetAddress host = InetAddress.getLocalHost();
            return new AgentRegistrationRequest(registrationId, host.getHostAddress(), host.getHostName());
        } catch (UnknownHostException ex) {
            logger.warn("Could not resolve this host's address. {}", ex.getMessage());
            // When the host cannot be resolved, the request still goes out, with null address and
            // name.
            return new AgentRegistrationRequest(registrationId, null, null);
        }
    }
}

/*
 * Plays the server's side of registration. The agent is started on another thread because its
 * start-up waits for the answer, and it publishes a request. The test reads that request's
 * registrationId and replies with an id on the registration topic plus "_" plus that
 * registrationId. It then expects the agent's ack and a tasks poll carrying the given id.
 */
package net.ixrelia.saymon.agent;

import static net.ixrelia.saymon.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** Without agent.id the agent registers, takes the id from the server's response and acknowledges it. */
class RegistrationTest {

    @Test
    void agentWithoutIdTakesTheIdTheServerGives() throws Exception {
        final String id = unique("registration-");
        final String registration = unique("REGISTRATION_");
        final String tasksPoll = unique("TASKS_POLL_");
        // Carries the started context, or the exception start-up threw, back to the test thread.
        final var started = new CompletableFuture<AnnotationConfigApplicationContext>();
        new Thread(() -> {
            try {
                started.complete(startAgent("agent.topics.registration=" + registration, "agent.topics.registration-response-prefix=" + registration + "_",
                    "agent.topics.tasks-poll=" + tasksPoll));
            } catch (Exception ex) {
                started.completeExceptionally(ex);
            }
        }).start();

        final String request = read(registration, v -> v.contains("\"type\":\"agent-registration\""), 1, Duration.ofSeconds(30)).get(0);
        final String registrationId = JsonParser.parseString(request).getAsJsonObject().get("registrationId").getAsString();
        send(registration + "_" + registrationId, "{\"agentId\":\"" + id + "\"}");

        // A start-up failure surfaces here as an ExecutionException. Waiting more than 30 seconds
        // fails the test as well.
        try (var agent = started.get(30, TimeUnit.SECONDS)) {
            assertEquals(1, read(registration, v -> v.contains("agent-registration-ack") && v.contains(registrationId), 1, Duration.ofSeconds(10)).size());
            assertEquals(1, read(tasksPoll, v -> v.contains("\"agentId\":\"" + id + "\""), 1, Duration.ofSeconds(20)).size());
        }
    }
}

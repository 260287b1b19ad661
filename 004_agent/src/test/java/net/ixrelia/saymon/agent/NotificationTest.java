/*
 * Starts an agent and sends six requests to its events topic: an unknown type, a logger change
 * that succeeds, a logger change that throws, and three random "error" requests. Only the throwing
 * request and the three random ones reply. The probe logger ends at TRACE. Replies are filtered by
 * this agent's id, which keeps the count at exactly four.
 */
package net.ixrelia.saymon.agent;

import static net.ixrelia.saymon.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/** Generic notifications on AGENT_EVENTS_<id> run their handler; with a requestId the result or the error comes back as APIHandlerResponse. */
class NotificationTest {

    @Test
    void handlersRunAndReplyWithTheirResultOrError() throws Exception {
        final String id = unique("notification-"), replies = unique("REPLIES_"), polls = unique("POLLS_");
        // A uniquely named logback logger that updateLoggerConfig is pointed at. The cast lets the
        // test read its level back.
        final var probe = (Logger) LoggerFactory.getLogger(unique("a8.probe."));
        try (var agent = startAgent("agent.id=" + id, "agent.topics.api-responses=" + replies, "agent.topics.tasks-poll=" + polls)) {
            assertEquals(1, read(polls, v -> v.contains(id), 1, Duration.ofSeconds(20)).size());
            final String events = "AGENT_EVENTS_" + id;
            send(events, "{\"requestId\":\"r-unknown\",\"type\":\"no-such-handler\",\"body\":{}}");
            send(events, "{\"requestId\":\"r-level\",\"type\":\"updateLoggerConfig\",\"body\":{\"logger\":\"" + probe.getName() + "\",\"level\":\"trace\"}}");
            // Without "level" the handler throws.
            send(events, "{\"requestId\":\"r-throws\",\"type\":\"updateLoggerConfig\",\"body\":{\"logger\":\"" + probe.getName() + "\"}}");
            for (int i = 0; i < 3; i++) {
                send(events, "{\"requestId\":\"r-error" + i + "\",\"type\":\"error\"}");
            }

            // At most four replies are taken, so this size check can't see a fifth. The checks
            // below name which requests answered.
            final List<String> got = read(replies, v -> v.contains("\"agentId\":\"" + id + "\""), 4, Duration.ofSeconds(20));
            assertEquals(4, got.size(), got.toString());
            // Neither the unknown type nor the successful level change replies, even though both
            // carry a requestId.
            assertTrue(got.stream().noneMatch(v -> v.contains("r-unknown") || v.contains("r-level")), got.toString());
            assertTrue(got.stream().anyMatch(v -> v.contains("\"requestId\":\"r-throws\"")
                && v.contains("\"error\":{\"exceptionType\":\"java.util.NoSuchElementException\",\"message\":\"No value present\"}")), got.toString());
            // The "error" handler fails at random: each reply holds either its result or its error.
            assertEquals(3, got.stream().filter(v -> v.contains("\"requestId\":\"r-error")
                && (v.contains("\"result\":") || v.contains("\"message\":\"Unpredictable Error\""))).count(), got.toString());
            // The r-level request took effect although no reply came back for it.
            assertEquals(Level.TRACE, probe.getLevel());
        }
    }
}

/*
 * Starts an agent with discovery on, collects the hosts it publishes, acknowledges each one
 * through the agent's events topic, then restarts the discovery runner and checks that the topic
 * holds no more messages than before. The events topic carries, in order, the acknowledgements, a
 * request whose reply shows they were handled, and then the restart.
 */
package net.ixrelia.saymon.agent;

import static net.ixrelia.saymon.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.List;

import net.ixrelia.saymon.agent.discovery.DiscoveryRunner;

import org.junit.jupiter.api.Test;

/** Discovery publishes each host this machine knows; once a host is acknowledged (discovery-ack) it is not sent again. */
class DiscoveryTest {

    @Test
    void hostsArePublishedUntilAcknowledged() throws Exception {
        // The id and topic names are unique per run, so messages left on the broker by earlier
        // runs don't match the filters.
        final String id = unique("discovery-"), found = unique("DISCOVERY_"), replies = unique("REPLIES_"), polls = unique("POLLS_");
        try (var agent = startAgent("agent.id=" + id, "agent.discoveryEnabled=true", "agent.topics.network-discovery=" + found,
                "agent.topics.api-responses=" + replies, "agent.topics.tasks-poll=" + polls)) {
            final List<String> hosts = read(found, v -> true, 100, Duration.ofSeconds(5));
            assertFalse(hosts.isEmpty());
            assertTrue(hosts.stream().allMatch(v -> v.contains("\"agentId\":\"" + id + "\"") && v.contains("\"resourceType\":\"NETWORK_HOST\"")
                && v.contains("\"address\":\"")), hosts.toString());

            // The test waits for the agent's first tasks poll before sending any events, so they
            // reach a running agent.
            assertEquals(1, read(polls, v -> v.contains(id), 1, Duration.ofSeconds(20)).size());
            for (String host : hosts) {
                // Each discovery message carries the id to acknowledge under payload.discoveryId.
                final String discoveryId = JsonParser.parseString(host).getAsJsonObject().getAsJsonObject("payload").get("discoveryId").getAsString();
                send("AGENT_EVENTS_" + id, "{\"type\":\"discovery-ack\",\"body\":{\"discoveryId\":\"" + discoveryId + "\"}}");
            }
            // Events are handled in order: once this request is answered, the acknowledgements were taken.
            send("AGENT_EVENTS_" + id, "{\"requestId\":\"after-acks\",\"type\":\"error\"}");
            assertEquals(1, read(replies, v -> v.contains("after-acks"), 1, Duration.ofSeconds(20)).size());

            // A new round (restarting runs one at once) sends none of the acknowledged hosts again.
            agent.getBean(DiscoveryRunner.class).stop();
            agent.getBean(DiscoveryRunner.class).start();
            // The topic is read again from its start, so the first round is counted too. Equal
            // sizes mean the new round added nothing.
            assertEquals(hosts.size(), read(found, v -> true, 100, Duration.ofSeconds(4)).size());
        }
    }
}

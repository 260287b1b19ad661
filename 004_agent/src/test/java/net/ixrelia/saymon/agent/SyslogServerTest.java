/*
 * Enables the agent's UDP syslog server on a free loopback port and sends one BSD-style syslog
 * line carrying a unique text. It checks that the event on the sink topic carries the parsed host,
 * facility and level.
 */
package net.ixrelia.saymon.agent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static net.ixrelia.saymon.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A UDP syslog line to the enabled server comes back as SyslogEvent on agent.syslog.server.sink-topic. */
class SyslogServerTest {

    @Test
    void syslogLineIsPublishedOnTheSinkTopic() throws Exception {
        final String sink = unique("SYSLOG_"), text = unique("hello-");
        // The port comes from a socket bound to 0 and closed again, which leaves the port for the
        // server.
        final int port;
        try (var probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        try (var agent = startAgent("agent.id=" + unique("syslog-"), "agent.syslog.server.enabled=true", "agent.syslog.server.port=" + port,
                "agent.syslog.server.address=127.0.0.1", "agent.syslog.server.sink-topic=" + sink);
             var socket = new DatagramSocket()) {
            // Priority 13 is facility 1 times 8 plus severity 5, which the assert below reads back
            // as facility 1 and level 5. The host field is the word right after the timestamp.
            final byte[] line = ("<13>Oct 11 22:14:15 myhost app: " + text).getBytes(UTF_8);
            // The server starts on its own thread: send until an event comes back.
            List<String> events = List.of();
            for (int i = 0; i < 10 && events.isEmpty(); i++) {
                socket.send(new DatagramPacket(line, line.length, InetAddress.getLoopbackAddress(), port));
                events = read(sink, v -> v.contains(text), 1, Duration.ofSeconds(2));
            }
            assertEquals(1, events.size());
            assertTrue(events.get(0).contains("\"host\":\"myhost\"") && events.get(0).contains("\"facility\":1") && events.get(0).contains("\"level\":5"), events.get(0));
        }
    }
}

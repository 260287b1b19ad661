/*
 * Serves one zipped bundle from a local HTTP server and sends three update notifications: a newer
 * version with a wrong MD5, an older version with the right MD5, and a newer version whose MD5 is
 * in upper case. The server counts requests per path. When the last bundle is requested, it
 * records whether anything had been unpacked yet. The test then waits for the unpacked script and
 * checks that only the last bundle took effect and that the older version was never downloaded.
 */
package net.ixrelia.saymon.agent;

import static net.ixrelia.saymon.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.common.hash.Hashing;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** An update notification on AGENT_UPDATE with a newer version is downloaded, checked and unpacked; a wrong MD5 or an older version unpacks nothing. */
class UpdateTest {

    @Test
    void newerBundleIsUnpackedButNotOnWrongMd5OrOlderVersion() throws Exception {
        final Path dir = Files.createTempDirectory("update-"), unpacked = dir.resolve("saymon-agent-update");
        final byte[] bundle = zip("bin/agent.sh", "echo updated");
        final String md5 = Hashing.md5().hashBytes(bundle).toString();
        final Map<String, Integer> hits = new ConcurrentHashMap<>();
        // Starts as true, so the final check also fails if last.zip is never requested.
        final var unpackedBeforeLast = new AtomicBoolean(true);
        // Port 0 on the loopback address lets the system pick the port, which is read back when
        // the URL is built.
        final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            hits.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            if (exchange.getRequestURI().getPath().equals("/last.zip")) {
                // Notifications are handled in order: the earlier two are done by now.
                unpackedBeforeLast.set(Files.exists(unpacked));
            }
            exchange.sendResponseHeaders(200, bundle.length);
            exchange.getResponseBody().write(bundle);
            exchange.close();
        });
        http.start();
        final String url = "http://127.0.0.1:" + http.getAddress().getPort(), id = unique("update-"), polls = unique("POLLS_");
        // The bundle is unpacked into saymon-agent-update under this directory. The property is
        // cleared in finally.
        System.setProperty("SAYMON_AGENT_UPDATE_DIRECTORY", dir.toString());
        try (var agent = startAgent("agent.id=" + id, "agent.topics.tasks-poll=" + polls)) {
            assertEquals(1, read(polls, v -> v.contains(id), 1, Duration.ofSeconds(20)).size());
            send("AGENT_UPDATE", update(url + "/wrong-md5.zip", "99.0", "0".repeat(32)));
            send("AGENT_UPDATE", update(url + "/older.zip", "0.1", md5));
            // An upper-case MD5 is still accepted, so the agent compares it regardless of case.
            send("AGENT_UPDATE", update(url + "/last.zip", "99.0", md5.toUpperCase()));
            final Path script = unpacked.resolve("bin/agent.sh");
            // Polls every half second for up to 20 seconds.
            for (int i = 0; i < 40 && !Files.exists(script); i++) {
                Thread.sleep(500);
            }
            assertEquals("echo updated", Files.readString(script));
            assertFalse(unpackedBeforeLast.get());
            // The wrong MD5 is caught only after its download; the older version is turned away
            // before any download.
            assertEquals(Map.of("/wrong-md5.zip", 1, "/last.zip", 1), hits);
        } finally {
            System.clearProperty("SAYMON_AGENT_UPDATE_DIRECTORY");
            http.stop(0);
        }
    }

    private static String update(String url, String version, String md5) {
        return "{\"downloadUrl\":\"" + url + "\",\"version\":\"" + version + "\",\"md5\":\"" + md5 + "\"}";
    }

    /**
     * Builds a one-entry zip in memory. Closing the stream finishes the archive, which is why
     * toByteArray comes after the try.
     */
    private static byte[] zip(String name, String text) throws Exception {
        final var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}

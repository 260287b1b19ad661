/*
 * Starts local peers once for the class, polls the peer-facing sensors of an in-process agent
 * against them, and stops everything after all tests. Setup order matters. A port is first
 * reserved and released to serve as a known-closed target. Then come plain TCP and UDP echo peers,
 * HTTP and HTTPS servers, a socket that never answers, and an FTP server with a plain and an FTPS
 * listener, whose ports are read only after it starts. The TCP, UDP and binaryProtocol checks all
 * rely on reply(), which puts "ok:" before whatever bytes arrived, so expected readings follow
 * from the request.
 */
package net.ixrelia.saymon.agent.sensor;

import static net.ixrelia.saymon.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Arrays;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The sensors that talk to a peer (remoteNetworkPort, binaryProtocol, httpRequest, ftp), against peers on
 * 127.0.0.1 started here: TCP and UDP peers that answer "ok:" and the request's bytes, the JDK's HTTP server and
 * Apache FtpServer; an HTTPS and an FTPS peer (protected data channel only) on a self-signed certificate made by keytool.
 */
class PeerSensorsTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Modification times given to the two .log files; the ftp sensor's firstModified and
     * lastModified must equal them to the millisecond.
     */
    private static final Instant OLDEST = Instant.parse("2024-01-02T03:04:05Z");
    private static final Instant NEWEST = Instant.parse("2025-06-07T08:09:10Z");
    /** Two bytes of text, then after the colon a two-byte big-endian integer. */
    private static final String PARSE = new JsonPrimitive("""
        [[{"fieldName":"status","fieldType":"text","offset":0,"length":2},{"fieldName":"value","fieldType":"integer","offset":3,"length":2}]]""").toString();

    /**
     * JUnit creates this folder before the static setup runs; it becomes the FTP user's home.
     */
    @TempDir
    static Path ftpHome;
    private static AnnotationConfigApplicationContext agent;
    private static ServerSocket tcpPeer;
    private static DatagramSocket udpPeer;
    private static HttpServer httpPeer;
    private static FtpServer ftpPeer;
    private static int ftpPort;
    private static int ftpsPort;
    /**
     * A port that was bound on both TCP and UDP and then released, so no peer listens there on
     * either transport.
     */
    private static int closedPort;
    private static HttpsServer httpsPeer;
    /** Accepts connections (the kernel does) and never answers. */
    private static ServerSocket silentPeer;

    @BeforeAll
    static void start() throws Exception {
        agent = startAgent("agent.id=" + unique("peer-"));
        // Binding UDP to the same number as TCP makes sure the port is free on both transports
        // before both are released.
        try (var free = new ServerSocket(0, 1, LOOPBACK); var freeUdp = new DatagramSocket(free.getLocalPort(), LOOPBACK)) {
            closedPort = free.getLocalPort();
        }

        tcpPeer = new ServerSocket(0, 10, LOOPBACK);
        // Each connection gets one read of at most 64 bytes, one reply, then close; closing
        // tcpPeer makes accept throw, and the loop ends.
        daemon(() -> {
            while (!tcpPeer.isClosed()) {
                try (Socket socket = tcpPeer.accept()) {
                    final byte[] buf = new byte[64];
                    // read returns -1 if the client closes without sending, and reply() turns that
                    // into a bare "ok:".
                    socket.getOutputStream().write(reply(buf, socket.getInputStream().read(buf)));
                } catch (IOException ignored) {
                    // the client left, or the peer is closed
                }
            }
        });
        udpPeer = new DatagramSocket(0, LOOPBACK);
        daemon(() -> {
            // One packet buffer is reused for every datagram, and each reply goes back to the
            // address taken from the received packet.
            final DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            while (!udpPeer.isClosed()) {
                // receive blocks until a datagram arrives and throws once udpPeer is closed, which
                // daemon swallows.
                udpPeer.receive(packet);
                final byte[] reply = reply(packet.getData(), packet.getLength());
                udpPeer.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        });

        httpPeer = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        // Handlers answer through respond, which always sends status 200 with the content type
        // given.
        httpPeer.createContext("/status", exchange -> respond(exchange, "{\"state\":\"up\"}"));
        // The echoed text joins the method, body and X-Probe header, so one reading proves that
        // all three reached the server.
        httpPeer.createContext("/echo", exchange -> respond(exchange, "{\"echo\":\"" + exchange.getRequestMethod() + " "
            + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " " + exchange.getRequestHeaders().getFirst("X-Probe") + "\"}"));
        // Only the pair agent/secret passes; the JDK server answers anything else, missing
        // credentials included, with 401 before the handler runs.
        httpPeer.createContext("/private", exchange -> respond(exchange, "{\"user\":\"" + exchange.getPrincipal().getUsername() + "\"}"))
            .setAuthenticator(new BasicAuthenticator("agent") {
                @Override
                public boolean checkCredentials(String user, String password) {
                    return "agent".equals(user) && "secret".equals(password);
                }
            });
        // The body is encoded as ISO-8859-1 and the header says so; the é survives only if the
        // sensor decodes with the declared charset.
        httpPeer.createContext("/latin", exchange -> respond(exchange, "application/json; charset=ISO-8859-1",
            "{\"name\":\"caf\u00e9\"}".getBytes(StandardCharsets.ISO_8859_1)));
        httpPeer.start();
        // This socket never calls accept, so connections wait in its backlog and no byte ever
        // comes back.
        silentPeer = new ServerSocket(0, 10, LOOPBACK);

        final Path keystore = Files.createTempDirectory("tls").resolve("peer.p12");
        assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "peer",
            "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.toString(),
            "-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor());
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore.toFile(), "changeit".toCharArray()), "changeit".toCharArray());
        final SSLContext tls = SSLContext.getInstance("TLS");
        // The server only presents its own certificate, so only key managers are given; the nulls
        // take the default trust managers and random source.
        tls.init(keys.getKeyManagers(), null, null);
        httpsPeer = HttpsServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        httpsPeer.setHttpsConfigurator(new HttpsConfigurator(tls));
        httpsPeer.createContext("/status", exchange -> respond(exchange, "{\"state\":\"up\"}"));
        httpsPeer.start();

        // Sizes of 10, 20, 1 and 5 bytes give the sums checked later: the two .log files in the
        // home folder total 30, and archive/old.log alone is 5.
        Files.writeString(ftpHome.resolve("a.log"), "0123456789");
        Files.writeString(ftpHome.resolve("b.log"), "01234567890123456789");
        Files.writeString(ftpHome.resolve("notes.txt"), "x");
        Files.writeString(Files.createDirectory(ftpHome.resolve("archive")).resolve("old.log"), "01234");
        Files.setLastModifiedTime(ftpHome.resolve("a.log"), FileTime.from(OLDEST));
        Files.setLastModifiedTime(ftpHome.resolve("b.log"), FileTime.from(NEWEST));
        final FtpServerFactory ftp = new FtpServerFactory();
        final ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 is resolved when the server binds, which is why ftpPort is read only after start.
        listener.setPort(0);
        ftp.addListener("default", listener.createListener());
        final SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore.toFile());
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("changeit");
        final DataConnectionConfigurationFactory protectedData = new DataConnectionConfigurationFactory();
        protectedData.setImplicitSsl(true);
        // The FTPS listener copies the plain listener's settings, address and port 0 included. It
        // adds the certificate and makes data connections implicitly TLS, while the control
        // connection is not implicitly encrypted.
        final ListenerFactory ftps = new ListenerFactory(listener.createListener());
        ftps.setSslConfiguration(ssl.createSslConfiguration());
        ftps.setDataConnectionConfiguration(protectedData.createDataConnectionConfiguration());
        ftp.addListener("ftps", ftps.createListener());
        // The one user both listeners accept; its home is the temp folder, so every baseDir a task
        // names is relative to it.
        final BaseUser user = new BaseUser();
        user.setName("agent");
        user.setPassword("secret");
        user.setHomeDirectory(ftpHome.toString());
        ftp.getUserManager().save(user);
        ftpPeer = ftp.createServer();
        ftpPeer.start();
        // Read after start because the listeners' real ports exist only once they are bound.
        ftpPort = ftp.getListener("default").getPort();
        ftpsPort = ftp.getListener("ftps").getPort();
    }

    @AfterAll
    static void stop() throws Exception {
        // Peers stop before the agent closes; stop(0) ends the HTTP servers without waiting for
        // exchanges in progress.
        ftpPeer.stop();
        httpPeer.stop(0);
        httpsPeer.stop(0);
        silentPeer.close();
        udpPeer.close();
        tcpPeer.close();
        agent.close();
    }

    @Test
    void remoteNetworkPortOverTcpAndUdp() {
        // The TCP peer sends "ping" back after "ok:", giving responseText "ok:ping".
        final JsonObject tcp = poll(agent, "remoteNetworkPort", "{\"protocol\":\"TCP\",\"host\":\"127.0.0.1\",\"port\":" + tcpPeer.getLocalPort() + ",\"textData\":\"ping\",\"timeout\":2}").readings().getAsJsonObject();
        assertTrue(tcp.get("success").getAsBoolean());
        assertEquals("ok:ping", tcp.get("responseText").getAsString());
        // Without textData or timeout, a reachable port still reports success, also when the host
        // is given by name.
        assertTrue(poll(agent, "remoteNetworkPort", "{\"protocol\":\"TCP\",\"host\":\"localhost\",\"port\":" + tcpPeer.getLocalPort() + "}").readings().getAsJsonObject().get("success").getAsBoolean());
        final JsonObject udp = poll(agent, "remoteNetworkPort", "{\"protocol\":\"UDP\",\"host\":\"127.0.0.1\",\"port\":" + udpPeer.getLocalPort() + ",\"textData\":\"ping\",\"timeout\":2}").readings().getAsJsonObject();
        assertEquals("ok:ping", udp.get("responseText").getAsString());

        // A refused connection is a reading with success false and the system's message, not an
        // exception.
        final JsonObject refused = poll(agent, "remoteNetworkPort", "{\"protocol\":\"TCP\",\"host\":\"127.0.0.1\",\"port\":" + closedPort + ",\"timeout\":2}").readings().getAsJsonObject();
        assertFalse(refused.get("success").getAsBoolean());
        assertTrue(refused.get("errorMessage").getAsString().contains("Connection refused"));
        assertFalse(poll(agent, "remoteNetworkPort", "{\"protocol\":\"UDP\",\"host\":\"127.0.0.1\",\"port\":" + closedPort + ",\"timeout\":2}").readings().getAsJsonObject().get("success").getAsBoolean());
        // SCTP is not an accepted protocol, so the payload is rejected.
        assertThrows(IllegalArgumentException.class, () -> poll(agent, "remoteNetworkPort", "{\"protocol\":\"SCTP\",\"host\":\"127.0.0.1\",\"port\":1}"));
    }

    @Test
    void binaryProtocolParsesTheReplyOverTcpAndUdp() {
        for (String transport : new String[] {"TCP", "UDP"}) {
            // Both transports go to the matching peer, whose reply format is the same, so one set
            // of expectations covers both.
            final int port = transport.equals("TCP") ? tcpPeer.getLocalPort() : udpPeer.getLocalPort();
            final JsonObject fields = poll(agent, "binaryProtocol", "{\"transport\":\"" + transport + "\",\"host\":\"127.0.0.1\",\"port\":" + port
                + ",\"data\":\"01:02\",\"timeout\":2,\"parseParams\":" + PARSE + "}").readings().getAsJsonObject();
            assertEquals("ok", fields.get("status").getAsString(), transport);
            assertEquals("258", fields.get("value").getAsString(), transport);
            // With no parse fields the raw reply comes back as colon-separated upper-case hex:
            // "ok:" is 6F 6B 3A, followed by the sent bytes CA FE.
            assertEquals("6F:6B:3A:CA:FE", poll(agent, "binaryProtocol", "{\"transport\":\"" + transport + "\",\"host\":\"127.0.0.1\",\"port\":" + port
                + ",\"data\":\"cafe\",\"timeout\":2,\"parseParams\":\"[]\"}").readings().getAsJsonObject().get("response").getAsString(), transport);

            final String closed = "{\"transport\":\"" + transport + "\",\"host\":\"127.0.0.1\",\"port\":" + closedPort + ",\"data\":\"01\",\"timeout\":1,\"parseParams\":\"[]\"}";
            // Unlike remoteNetworkPort, binaryProtocol fails with an exception when the port is
            // closed.
            assertThrows(SensorException.class, () -> poll(agent, "binaryProtocol", closed), transport);
            final String badData = "{\"transport\":\"" + transport + "\",\"host\":\"127.0.0.1\",\"port\":" + port + ",\"data\":\"zz\",\"parseParams\":\"[]\"}";
            // "zz" is not hex, so the request bytes cannot be built and the poll fails.
            assertThrows(SensorException.class, () -> poll(agent, "binaryProtocol", badData), transport);
        }
    }

    @Test
    void httpRequestWithAndWithoutAuth() {
        final String url = "http://127.0.0.1:" + httpPeer.getAddress().getPort();
        final Polled status = poll(agent, "httpRequest", "{\"httpRequestUrl\":\"" + url + "/status\",\"httpRequestMethod\":\"GET\",\"timeout\":5}");
        final JsonObject ok = status.readings().getAsJsonObject();
        assertEquals(200, ok.get("statusCode").getAsInt());
        assertEquals("{\"state\":\"up\"}", ok.get("body").getAsString());
        // The JDK server writes the header name as "Content-type", and the reading keeps that
        // spelling.
        assertEquals("application/json", ok.getAsJsonObject("headers").get("Content-type").getAsString());
        assertEquals("ALWAYS", status.metadata().getAsJsonObject().getAsJsonObject("responseTimeMs").get("changeRate").getAsString());
        assertEquals("{\"echo\":\"POST hello probe\"}", poll(agent, "httpRequest", "{\"httpRequestUrl\":\"" + url + "/echo\",\"httpRequestMethod\":\"POST\","
            + "\"httpRequestBody\":\"hello\",\"httpRequestHeaders\":{\"X-Probe\":\"probe\"}}").readings().getAsJsonObject().get("body").getAsString());

        final String auth = "{\"httpRequestUrl\":\"" + url + "/private\",\"httpRequestMethod\":\"GET\",\"httpAuth\":\"basic\",\"httpAuthIdentity\":\"agent\",\"httpAuthSecret\":";
        final JsonObject allowed = poll(agent, "httpRequest", auth + "\"secret\"}").readings().getAsJsonObject();
        assertEquals(200, allowed.get("statusCode").getAsInt());
        assertEquals("{\"user\":\"agent\"}", allowed.get("body").getAsString());
        // Wrong or missing credentials give a 401 reading rather than an exception.
        assertEquals(401, poll(agent, "httpRequest", auth + "\"wrong\"}").readings().getAsJsonObject().get("statusCode").getAsInt());
        assertEquals(401, poll(agent, "httpRequest", "{\"httpRequestUrl\":\"" + url + "/private\",\"httpRequestMethod\":\"GET\"}").readings().getAsJsonObject().get("statusCode").getAsInt());

        // Nothing listens on closedPort, so the request fails the poll.
        assertThrows(SensorException.class, () -> poll(agent, "httpRequest", "{\"httpRequestUrl\":\"http://127.0.0.1:" + closedPort + "/\",\"httpRequestMethod\":\"GET\",\"timeout\":2}"));
        // The silent peer accepts and never answers, so only the task's 1 second timeout ends the
        // request; the outer 10 second limit fails the test instead of letting it hang.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(SensorException.class, () -> poll(agent, "httpRequest",
            "{\"httpRequestUrl\":\"http://127.0.0.1:" + silentPeer.getLocalPort() + "/\",\"httpRequestMethod\":\"GET\",\"timeout\":1}")));
        assertEquals("{\"name\":\"caf\u00e9\"}", poll(agent, "httpRequest", "{\"httpRequestUrl\":\"" + url + "/latin\",\"httpRequestMethod\":\"GET\"}")
            .readings().getAsJsonObject().get("body").getAsString());

        // A self-signed certificate is refused unless the task allows untrusted ones.
        final String https = "{\"httpRequestUrl\":\"https://127.0.0.1:" + httpsPeer.getAddress().getPort() + "/status\",\"httpRequestMethod\":\"GET\"";
        assertThrows(SensorException.class, () -> poll(agent, "httpRequest", https + "}"));
        assertEquals(200, poll(agent, "httpRequest", https + ",\"sslAllowUntrusted\":true}").readings().getAsJsonObject().get("statusCode").getAsInt());
        // BREW is not an accepted method, so the payload is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> poll(agent, "httpRequest", "{\"httpRequestUrl\":\"" + url + "\",\"httpRequestMethod\":\"BREW\"}"));
    }

    @Test
    void ftpSumsTheMatchingFilesOfAFolder() {
        // The shared prefix stops after the password key, so each poll appends the password and
        // any further fields.
        final String login = "{\"host\":\"127.0.0.1\",\"port\":" + ftpPort + ",\"login\":\"agent\",\"password\":";
        // MDTM times are UTC, wherever the agent runs.
        final TimeZone zone = TimeZone.getDefault();
        // A default zone far from UTC during the poll makes any local-time reading of MDTM replies
        // show up as an offset in the modified times; the default is JVM-wide, so finally restores
        // it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        final Polled polled;
        try {
            polled = poll(agent, "ftp", login + "\"secret\",\"fileMask\":\"*.log\",\"listContentNames\":true}");
        } finally {
            TimeZone.setDefault(zone);
        }
        final JsonObject logs = polled.readings().getAsJsonObject();
        // Only a.log and b.log match *.log in the home folder: count 2, sizes 10 and 20, total 30.
        assertEquals(2, logs.get("count").getAsInt());
        assertEquals(30, logs.get("totalSize").getAsLong());
        assertEquals(10, logs.get("minSize").getAsLong());
        assertEquals(20, logs.get("maxSize").getAsLong());
        assertEquals(OLDEST.toEpochMilli(), logs.get("firstModified").getAsLong());
        assertEquals(NEWEST.toEpochMilli(), logs.get("lastModified").getAsLong());
        // The names can come back in any order, so they are sorted before the comparison.
        final String[] names = new com.google.gson.Gson().fromJson(logs.getAsJsonObject("content").get("names"), String[].class);
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a.log", "b.log"}, names);
        assertEquals("TIMESTAMP", polled.metadata().getAsJsonObject().getAsJsonObject("lastModified").get("type").getAsString());
        // baseDir moves into archive, whose only file is 5 bytes.
        assertEquals(5, poll(agent, "ftp", login + "\"secret\",\"baseDir\":\"archive\"}").readings().getAsJsonObject().get("totalSize").getAsLong());
        // Without fileMask nothing is filtered, and the count is 4.
        assertEquals(4, poll(agent, "ftp", login + "\"secret\"}").readings().getAsJsonObject().get("count").getAsInt());
        // This peer serves listings only over a protected data channel; an unprotected one waits forever.
        assertEquals(30, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> poll(agent, "ftp", "{\"host\":\"127.0.0.1\",\"port\":" + ftpsPort
            + ",\"login\":\"agent\",\"password\":\"secret\",\"secureConnection\":true,\"fileMask\":\"*.log\"}")).readings().getAsJsonObject().get("totalSize").getAsLong());

        // Both failures keep a fixed message, so these strings are part of what is checked.
        assertEquals("Authentication failed.", assertThrows(SensorException.class, () -> poll(agent, "ftp", login + "\"wrong\"}")).getMessage());
        assertEquals("Failed to change working directory.", assertThrows(SensorException.class,
            () -> poll(agent, "ftp", login + "\"secret\",\"baseDir\":\"missing\"}")).getMessage());
        // No FTP server listens on closedPort, so the poll fails before any login.
        assertThrows(SensorException.class, () -> poll(agent, "ftp", "{\"host\":\"127.0.0.1\",\"port\":" + closedPort + ",\"login\":\"agent\",\"timeout\":2000}"));
    }

    /**
     * Lets daemon take a lambda that throws checked exceptions, which Runnable does not allow.
     */
    private interface Loop {
        void run() throws Exception;
    }

    private static void daemon(Loop loop) {
        final Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (Exception ignored) {
                // the peer was closed
            }
        });
        // Daemon threads do not keep the JVM alive if a peer loop is still blocked when the tests
        // end.
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] reply(byte[] request, int length) {
        // Arrays.copyOf pads "ok:" with zeros to 3 + length bytes, and arraycopy then fills them;
        // Math.max turns a -1 from read into an empty payload. Example: the 4 bytes "ping" give
        // the 7 bytes "ok:ping".
        final byte[] reply = Arrays.copyOf("ok:".getBytes(StandardCharsets.US_ASCII), 3 + Math.max(0, length));
        System.arraycopy(request, 0, reply, 3, Math.max(0, length));
        return reply;
    }

    private static void respond(HttpExchange exchange, String json) throws IOException {
        respond(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        // The header is set before sendResponseHeaders, which fixes the headers. Its length
        // argument is the exact body size, and close ends the exchange.
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

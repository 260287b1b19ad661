/*
 * Checks the values that host-reading sensors return against the real Linux host and this JVM. The
 * agent is started once for the whole class and closed after it. It runs inside this test's JVM,
 * so each test compares a polled reading with what the test reads itself: JVM properties, files
 * under /proc and /sys, its own pid, sockets it opens, and commands it asks the agent to run.
 * Tests share only the agent and PID. Each builds its task payload as a JSON string and checks
 * both good readings and the exceptions that bad payloads raise.
 */
package net.ixrelia.saymon.agent.sensor;

import static net.ixrelia.saymon.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import net.ixrelia.saymon.agent.os.CommandExecutionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** The sensors that read this host (agentWatchdog, ram, networkStat, processInfo, localNetworkPort, ping, exec). */
class HostSensorsTest {

    /**
     * Pid of this JVM; the agent's sensors run in the same process, so processInfo and
     * localNetworkPort must report this number for whatever the test owns.
     */
    private static final long PID = ProcessHandle.current().pid();
    private static AnnotationConfigApplicationContext agent;

    @BeforeAll
    static void start() throws Exception {
        agent = startAgent("agent.id=" + unique("host-"));
    }

    @AfterAll
    static void stop() {
        agent.close();
    }

    @Test
    void watchdogRamAndNetworkStatReadThisJvmAndHost() throws Exception {
        final Polled watchdog = poll(agent, "agentWatchdog", "{}");
        final JsonObject jvm = watchdog.readings().getAsJsonObject();
        assertEquals(System.getProperty("java.version"), jvm.get("runtimeVersion").getAsString());
        assertEquals(Runtime.getRuntime().maxMemory(), jvm.get("maxMemory").getAsLong());
        assertEquals(InetAddress.getLocalHost().getHostName(), jvm.get("hostName").getAsString());
        assertEquals("BYTE_QUANTITY", watchdog.metadata().getAsJsonObject().getAsJsonObject("usedHeapMemory").get("type").getAsString());

        // The first line of /proc/meminfo holds MemTotal in kB, and stripping every non-digit
        // leaves the number: a line "MemTotal: 16384 kB" gives 16384 * 1024 = 16777216 bytes,
        // which bytesTotal must equal.
        final long memTotal = 1024 * Long.parseLong(Files.readAllLines(Path.of("/proc/meminfo")).get(0).replaceAll("\\D", ""));
        final Polled ram = poll(agent, "ram", "{}");
        final JsonObject mem = ram.readings().getAsJsonObject().getAsJsonObject("MEM");
        assertEquals(memTotal, mem.get("bytesTotal").getAsLong());
        // Used plus available must add up exactly to the total, not just approximately.
        assertEquals(memTotal, mem.get("bytesUsed").getAsLong() + mem.get("bytesAvailable").getAsLong());
        assertTrue(ram.readings().getAsJsonObject().has("SWAP") && ram.metadata().getAsJsonObject().has("percentUsed"));

        // The loopback receive counter only grows, so reading it before the poll gives a lower
        // bound that the sensor's value must meet or pass.
        final long rxBefore = Long.parseLong(Files.readString(Path.of("/sys/class/net/lo/statistics/rx_bytes")).strip());
        final JsonObject lo = poll(agent, "networkStat", "{}").readings().getAsJsonObject().getAsJsonObject("lo");
        assertEquals("127.0.0.1", lo.get("address").getAsString());
        assertTrue(lo.get("rxBytes").getAsLong() >= rxBefore);
    }

    @Test
    void processInfoFindsThisProcessByQuery() {
        // The query selects by pid equality, so the first element of the resulting array must be
        // this JVM.
        final JsonObject self = poll(agent, "processInfo", "{\"processQuery\":\"Pid.Pid.eq=" + PID + "\"}").readings().getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(PID, self.get("processId").getAsLong());
        assertEquals(ProcessHandle.current().parent().orElseThrow().pid(), self.get("parentId").getAsLong());
        assertEquals("java", self.get("name").getAsString());
        assertTrue(self.get("bytesResident").getAsLong() > 0);

        // A query that matches nothing yields an empty array rather than an error. An unparsable
        // query fails the poll with SensorException, and a payload without processQuery fails with
        // IllegalArgumentException instead.
        assertEquals(0, poll(agent, "processInfo", "{\"processQuery\":\"State.Name.eq=no-such-process\"}").readings().getAsJsonArray().size());
        assertThrows(SensorException.class, () -> poll(agent, "processInfo", "{\"processQuery\":\"Bogus.Query\"}"));
        assertThrows(IllegalArgumentException.class, () -> poll(agent, "processInfo", "{}"));
    }

    @Test
    void localNetworkPortFindsTheListeningProcess() throws Exception {
        // Port 0 lets the OS pick free ports, and both sockets stay open for the whole block so
        // the sensor finds them bound by this process.
        try (var tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); var udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            final JsonObject listening = poll(agent, "localNetworkPort", "{\"protocol\":\"TCP\",\"port\":" + tcp.getLocalPort() + "}").readings().getAsJsonObject();
            assertTrue(listening.get("success").getAsBoolean());
            assertEquals(PID, listening.get("processId").getAsLong());
            // A dual-stack socket lists the address IPv4-mapped, "::ffff:127.0.0.1".
            assertTrue(listening.get("listenAddress").getAsString().endsWith("127.0.0.1"));
            // Lower-case "udp" is accepted as well as upper-case "TCP".
            assertEquals(PID, poll(agent, "localNetworkPort", "{\"protocol\":\"udp\",\"port\":" + udp.getLocalPort() + "}").readings().getAsJsonObject().get("processId").getAsLong());

            final int closed;
            // Binding a socket and closing it at once yields a port with very likely no listener,
            // which must give success false rather than an exception.
            try (var free = new ServerSocket(0)) {
                closed = free.getLocalPort();
            }
            assertFalse(poll(agent, "localNetworkPort", "{\"protocol\":\"TCP\",\"port\":" + closed + "}").readings().getAsJsonObject().get("success").getAsBoolean());
            // 70000 is above the largest port number, 65535, so the payload is rejected with
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> poll(agent, "localNetworkPort", "{\"protocol\":\"TCP\",\"port\":70000}"));
        }
    }

    @Test
    void pingReachesLoopbackAndFailsOnAnUnknownHost() {
        // Two echo requests to loopback with a 5 second timeout; both must come back, giving zero
        // loss.
        final JsonObject ping = poll(agent, "ping", "{\"host\":\"127.0.0.1\",\"packetsCount\":2,\"timeout\":5}").readings().getAsJsonObject();
        assertEquals(2, ping.get("packetsTransmitted").getAsInt());
        assertEquals(2, ping.get("packetsReceived").getAsInt());
        assertEquals(0.0, ping.get("packetLoss").getAsDouble());
        assertTrue(ping.get("rttAvg").getAsDouble() >= 0);

        // The .invalid top-level domain is reserved and never resolves, so this poll fails with
        // SensorException.
        assertThrows(SensorException.class, () -> poll(agent, "ping", "{\"host\":\"no-such-host.invalid\",\"packetsCount\":1,\"timeout\":3}"));
    }

    @Test
    void execRunsAnExecutableWithArgumentsAndEnvAndAScript() {
        // With sh -c, the first argument after the command string becomes $0, so "world" fills $0
        // while GREETING comes from the env string, giving "hello world" plus echo's newline.
        final JsonObject exec = poll(agent, "exec", """
            {"executableName":"sh","executableArguments":["-c","echo \\"$GREETING\\" $0","world"],"env":"GREETING=hello"}""").readings().getAsJsonObject();
        assertEquals(0, exec.get("exitCode").getAsInt());
        assertEquals("hello world\n", exec.get("stdout").getAsString());

        // The escaped \n becomes a real newline, so the script has two lines. $1 is "hi" from
        // executableArguments, the echo goes to stderr, and exit status 3 comes back as a reading,
        // not as an error.
        final JsonObject script = poll(agent, "exec", """
            {"script":"echo \\"$1 from a script\\" >&2\\nexit 3","executableArguments":["hi"]}""").readings().getAsJsonObject();
        assertEquals(3, script.get("exitCode").getAsInt());
        assertEquals("hi from a script\n", script.get("stderr").getAsString());

        // A program that does not exist fails the poll.
        assertThrows(SensorException.class, () -> poll(agent, "exec", "{\"executableName\":\"no-such-program\"}"));
        // Sleep 5 with a 1 second timeout is killed; the exception's cause carries the killed
        // process's exit code.
        final SensorException killed = assertThrows(SensorException.class,
            () -> poll(agent, "exec", "{\"executableName\":\"sleep\",\"executableArguments\":[\"5\"],\"timeout\":1}"));
        assertEquals(143, ((CommandExecutionException) killed.getCause()).getExitCode());
        // Neither executableName nor script is given, so the payload is rejected.
        assertThrows(IllegalArgumentException.class, () -> poll(agent, "exec", "{\"executableArguments\":[\"x\"]}"));
    }
}

/*
 * Covers start-up both ways. A started agent writes its own process id to the file named by a
 * system property and publishes one message on each poll topic. A config file that can't be
 * loaded, or a property that isn't an integer, makes start-up throw. The message of the
 * AgentConfigurationException in the cause chain is then compared word for word.
 */
package net.ixrelia.saymon.agent;

import static net.ixrelia.saymon.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.common.base.Throwables;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import net.ixrelia.saymon.agent.config.AgentConfigurationException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Start-up writes the PID file and publishes both polls; a missing file or a bad number stops it with the code's message. */
class StartupTest {

    @Test
    void startedAgentWritesPidFileAndPublishesBothPolls() throws Exception {
        final String id = unique("startup-");
        final String tasksPoll = unique("TASKS_POLL_");
        final String updatePoll = unique("UPDATE_POLL_");
        final Path pidFile = Files.createTempFile("agent", ".pid");
        // The property is set before the agent starts and cleared in finally, so it affects only
        // this run.
        System.setProperty("SAYMON_AGENT_PID_FILE", pidFile.toString());
        try (var agent = startAgent("agent.id=" + id, "agent.topics.tasks-poll=" + tasksPoll, "agent.topics.update-poll=" + updatePoll)) {
            // The agent runs inside the test JVM, so its PID is this process's PID.
            assertEquals(Long.toString(ProcessHandle.current().pid()), Files.readString(pidFile));
            assertEquals(1, read(tasksPoll, v -> v.contains("\"agentId\":\"" + id + "\""), 1, Duration.ofSeconds(20)).size());
            assertEquals(1, read(updatePoll, v -> v.contains("\"agentId\":\"" + id + "\""), 1, Duration.ofSeconds(10)).size());
        } finally {
            System.clearProperty("SAYMON_AGENT_PID_FILE");
        }
    }

    @Test
    void missingFileOrBadNumberStopsStartUpWithItsMessage() throws Exception {
        System.setProperty("SAYMON_AGENT_CONFIG_NAME", "nope.properties");
        assertEquals("Failed to load agent configuration file nope.properties. Use JVM flag -DSAYMON_AGENT_CONFIG_NAME to set configuration file path.",
            startUpError(AgentApplication::start));
        assertEquals("Illegal value for configuration property server.port: abc (should be integer).", startUpError(() -> startAgent("server.port=abc")));
        assertEquals("Illegal value for configuration property metrics.buffer.in-memory.capacity: x (should be integer).",
            startUpError(() -> startAgent("agent.id=1", "metrics.buffer.in-memory.capacity=x")));
    }

    /**
     * Runs start and expects an exception. It walks the causes from the outermost inward and
     * returns the message of the first AgentConfigurationException. orElseThrow fails the test if
     * the chain holds none.
     */
    private static String startUpError(Executable start) {
        return Throwables.getCausalChain(assertThrows(Exception.class, start)).stream()
            .filter(AgentConfigurationException.class::isInstance).findFirst().orElseThrow().getMessage();
    }
}

/*
 * Starts an agent with scripting off and polls exec twice. A script payload must throw with the
 * fixed message. An executable with arguments still returns its output on stdout.
 */
package net.ixrelia.saymon.agent.sensor;

import static net.ixrelia.saymon.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** With agent.scriptsEnabled=false an exec task with a script is refused; executables still run. */
class ExecScriptsDisabledTest {

    @Test
    void scriptIsRefusedExecutableRuns() throws Exception {
        try (var agent = startAgent("agent.id=" + unique("noscript-"), "agent.scriptsEnabled=false")) {
            final SensorException refused = assertThrows(SensorException.class, () -> poll(agent, "exec", "{\"script\":\"echo hi\"}"));
            assertEquals("Scripting is disabled on this agent.", refused.getMessage());
            // The expected output keeps echo's trailing newline.
            assertEquals("hi\n", poll(agent, "exec", "{\"executableName\":\"echo\",\"executableArguments\":[\"hi\"]}").readings().getAsJsonObject().get("stdout").getAsString());
        }
    }
}

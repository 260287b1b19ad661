/*
 * Sends one task list to a fresh agent: several task types that have no sensor, followed by one
 * ram task. It then reads the agent's results topic. Each unsupported type must produce its own
 * error result naming the type and its entity. The ram task, placed last, must still deliver a
 * reading with bytesTotal, showing that failing tasks do not stop the rest of the list.
 */
package net.ixrelia.saymon.agent.sensor;

import static net.ixrelia.saymon.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Task types without a sensor come back as the code's error, and the tasks after them in the list still run. */
class NoFactoryTaskTest {

    /**
     * Each row is a task type and the payload sent with it; ssh and sslCheck get the fields their
     * payloads name, the rest an empty object.
     */
    private static final String[][] TYPES = {{"hdd", "{}"}, {"cpu", "{}"}, {"configFile", "{}"}, {"jmx", "{}"}, {"wmi", "{}"},
        {"winrm", "{}"}, {"ssh", "{\"host\":\"127.0.0.1\",\"executableName\":\"true\"}"}, {"sslCheck", "{\"url\":\"https://127.0.0.1/\"}"}};

    @Test
    void eachComesBackAsAnErrorAndTheRestRun() throws Exception {
        final String id = unique("nofactory-");
        final String results = unique("RESULTS_");
        try (var agent = startAgent("agent.id=" + id, "agent.topics.task-results=" + results)) {
            Thread.sleep(3000);
            final StringBuilder list = new StringBuilder("[");
            for (String[] type : TYPES) {
                // Entity ids are the type plus "1", such as "cpu1", which is what the assertions
                // below search for.
                list.append("{\"entityId\":\"").append(type[0]).append("1\",\"entityType\":\"obj\",\"type\":\"").append(type[0])
                    .append("\",\"period\":60000,\"payload\":").append(type[1]).append("},");
            }
            send("AGENT_TASKS_" + id, list + "{\"entityId\":\"ram1\",\"entityType\":\"obj\",\"type\":\"ram\",\"period\":60000,\"payload\":{}}]");

            // Collects error results, waiting up to 20 seconds for as many as there are types.
            final List<String> errors = read(results, v -> v.contains("No sensor factory implemented"), TYPES.length, Duration.ofSeconds(20));
            for (String[] type : TYPES) {
                // The type is the assertion message, so a failure names the type whose error was
                // missing.
                assertTrue(errors.stream().anyMatch(v -> v.contains("\"entityId\":\"" + type[0] + "1\"")
                    && v.contains("No sensor factory implemented for task type " + type[0] + ".")), type[0]);
            }
            assertFalse(read(results, v -> v.contains("\"entityId\":\"ram1\"") && v.contains("\"bytesTotal\""), 1, Duration.ofSeconds(10)).isEmpty());
        }
    }
}

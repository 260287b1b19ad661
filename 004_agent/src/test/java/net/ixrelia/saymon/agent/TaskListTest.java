/*
 * Sends a list of three periodic tasks, then a single task object, to the agent's tasks topic. It
 * checks what the results topic gets for each entity: repeated RAM readings, echo output for both
 * exec tasks, and a sensorError for the unknown type.
 */
package net.ixrelia.saymon.agent;

import static net.ixrelia.saymon.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/** A task list on AGENT_TASKS_<id> is scheduled, and an unknown type comes back as an error result; a single object runs once. */
class TaskListTest {

    @Test
    void taskListBringsBackReadingsAndAnErrorForAnUnknownType() throws Exception {
        final String id = unique("tasks-");
        final String results = unique("RESULTS_");
        try (var agent = startAgent("agent.id=" + id, "agent.topics.task-results=" + results)) {
            // A fixed pause before sending, since this test reads no poll topic to show that the
            // agent is ready.
            Thread.sleep(3000);
            send("AGENT_TASKS_" + id, """
                [{"entityId":"ram1","entityType":"obj","type":"ram","period":2000,"payload":{}},
                 {"entityId":"bad1","entityType":"obj","type":"bogus","period":2000,"payload":{}},
                 {"entityId":"exec1","entityType":"obj","type":"exec","period":2000,"payload":{"executableName":"echo","executableArguments":["hi"]}}]""");
            send("AGENT_TASKS_" + id, "{\"entityId\":\"once1\",\"entityType\":\"obj\",\"type\":\"exec\",\"period\":2000,\"payload\":{\"executableName\":\"echo\",\"executableArguments\":[\"hi\"]}}");

            assertEquals(2, read(results, v -> v.contains("\"entityId\":\"ram1\"") && v.contains("\"bytesTotal\""), 2, Duration.ofSeconds(20)).size());
            // The Java literal hi\\n matches hi\n as it appears escaped in the JSON, which is
            // echo's output with its newline.
            assertFalse(read(results, v -> v.contains("\"entityId\":\"exec1\"") && v.contains("hi\\n"), 1, Duration.ofSeconds(10)).isEmpty());
            // With a 2000 ms period, a scheduled task would show a second run within six seconds.
            // Getting exactly one of the two allowed matches shows the single object ran only
            // once.
            assertEquals(1, read(results, v -> v.contains("\"entityId\":\"once1\"") && v.contains("hi\\n"), 2, Duration.ofSeconds(6)).size());
            assertFalse(read(results, v -> v.contains("\"entityId\":\"bad1\"") && v.contains("sensorError"), 1, Duration.ofSeconds(10)).isEmpty());
        }
    }
}

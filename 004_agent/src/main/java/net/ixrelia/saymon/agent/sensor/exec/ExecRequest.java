/*
 * Common view of local and SSH exec requests: script text and a timeout in seconds.
 */
package net.ixrelia.saymon.agent.sensor.exec;

import net.ixrelia.saymon.agent.task.SensorRequest;

public interface ExecRequest extends SensorRequest {
    String script();

    long timeout();
}

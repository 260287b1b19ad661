/*
 * Carries the partly built SensorTask along with the cause, so a caller can still report against
 * its entity and request identifiers when building the task failed.
 */
package net.ixrelia.saymon.agent.task;

import net.ixrelia.saymon.agent.sensor.SensorException;

import org.jetbrains.annotations.NotNull;

public class CreateTaskException extends SensorException {
    private final SensorTask task;

    public CreateTaskException(@NotNull Throwable err, SensorTask task) {
        super(err);
        this.task = task;
    }

    public SensorTask getTask() {
        return task;
    }
}

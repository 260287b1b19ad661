package net.ixrelia.saymon.agent.handler;

import java.util.List;

import net.ixrelia.saymon.agent.task.SensorTask;

/**
 * The interface to manage sensors registration and execution.
 */
public interface SensorTaskScheduler extends AutoCloseable {
    int getTasksNumber();
    /**
     * Replaces the whole set of periodic tasks. Ids absent from the list are unscheduled.
     */
    void schedule(List<SensorTask> sensorTasks);
    void scheduleOnce(SensorTask sensorTask);
}

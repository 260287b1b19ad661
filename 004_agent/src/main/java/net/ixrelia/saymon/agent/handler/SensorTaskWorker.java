package net.ixrelia.saymon.agent.handler;

import com.google.common.base.Throwables;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.task.SensorTask;
import net.ixrelia.saymon.agent.util.ULID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Runnable job pushed into the thread pool queue for execution.
 * This Runnable is responsible for:
 * <ul>
 *   <li>Track and generate metadata for each sensor readings result.</li>
 *   <li>Track the time and other metrics.</li>
 *   <li>Handle sensor errors to publish them further to backend.</li>
 *   <li>Collect readings and push them into publishing pipeline.</li>
 * </ul>
 */
@AllArgsConstructor
class SensorTaskWorker implements Runnable {
  private static final Logger log = LoggerFactory.getLogger(SensorTaskWorker.class);
  private static final ULID ulid = new ULID();

  /**
   * Set once, when the worker is built. Periodic runs reuse the worker, so TASK_SCHEDULE_TIME
   * stays the first scheduling time on every run.
   */
  private final long createdAt = System.currentTimeMillis();

  @NonNull private final SensorTask task;
  @NonNull private final Sensor sensor;
  @NonNull private final SensorTaskResultPublisher sensorTaskResultPublisher;

  /**
   * Execute the sensor and handle collect and send results.
   * The method is executed for each sensor task individually in the <i>task-%d</i> threads.
   */
  @Override
  public void run() {
    // The request id, when present, doubles as the trace id. Otherwise each run gets a fresh ULID.
    String traceId = Optional.ofNullable(task.requestId())
        .orElseGet(ulid::nextULID);

    TaskResultHeaders headers = new TaskResultHeaders();
    headers.put(TaskResultHeaders.ENTITY_ID, task.entityId());
    headers.put(TaskResultHeaders.ENTITY_TYPE, task.entityType());

    headers.put(TaskResultHeaders.TRACE_ID, traceId);
    headers.put(TaskResultHeaders.TASK_SCHEDULE_TIME, createdAt);
    headers.put(TaskResultHeaders.JOB_START_TIME, System.currentTimeMillis());

    // Only added when non-null, so hasStatOperators() reflects whether the task has operators.
    Optional.ofNullable(task.statOperators())
        .ifPresent(val -> headers.put(TaskResultHeaders.STAT_OPERATORS, val));
    Optional.ofNullable(task.requestId())
        .ifPresent(val -> headers.put(TaskResultHeaders.REQUEST_ID, val));

    try {
      log.atDebug()
          .addKeyValue("task", task)
          .addKeyValue("trace.id", traceId)
          .log("Poll sensor readings.");

      // The completion time is set only after the sensor returns. On failure, the catch block
      // records its own completion time.
      Object readings = sensor.getReadings();

      headers.put(TaskResultHeaders.JOB_COMPLETE_TIME, System.currentTimeMillis());

      log.atDebug()
          .addKeyValue("task", task)
          .addKeyValue("trace.id", traceId)
          .addKeyValue("readings", readings)
          .log("Readings successfully polled.");

      // It runs inside the try, so an exception thrown while building or publishing the readings
      // result is also reported through handleError.
      sensorTaskResultPublisher.handleReadings(task, readings, headers);
    } catch (Exception ex) {
      log.atWarn()
          .addKeyValue("task", task)
          .addKeyValue("trace.id", traceId)
          .log("Failed to poll sensor. {}", ex.getMessage());

      log.atDebug()
          .addKeyValue("task", task)
          .addKeyValue("trace.id", traceId)
          .log("{}", ex);

      // Only the innermost cause is published and wrapper messages are lost. The full exception is
      // logged only at debug level.
      Throwable cause = Throwables.getRootCause(ex);

      headers.put(TaskResultHeaders.JOB_COMPLETE_TIME, System.currentTimeMillis());

      sensorTaskResultPublisher.handleError(task, cause, headers);
    }
  }

  @Override
  public String toString() {
    return "SensorTaskWorker{" +
        "task=" + task +
        '}';
  }

  public SensorTask getTask() {
    return task;
  }
}

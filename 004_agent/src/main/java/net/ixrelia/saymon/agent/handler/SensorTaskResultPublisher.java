package net.ixrelia.saymon.agent.handler;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.backend.AgentIdDataSource;
import net.ixrelia.saymon.agent.backend.MessagePublisher;
import net.ixrelia.saymon.agent.backend.message.SensorTaskResult;
import net.ixrelia.saymon.agent.config.AgentProperties;
import net.ixrelia.saymon.agent.config.BuildMetadata;
import net.ixrelia.saymon.agent.os.CommandExecutionException;
import net.ixrelia.saymon.agent.os.command.BaseCommand;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorTask;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Publishes tasks results of three types:
 * <ul>
 *   <li>Normal task execution.</li>
 *   <li>Error task execution.</li>
 *   <li>Result metadata.</li>
 * </ul>
 */
@Component
public class SensorTaskResultPublisher {

  private static final Logger logger = LoggerFactory.getLogger(SensorTaskResultPublisher.class);

  private final MessagePublisher messagePublisher;
  private final AgentIdDataSource agentIdSource;

  @Nullable
  private final BuildMetadata build;

  public SensorTaskResultPublisher(MessagePublisher messagePublisher,
                                   AgentProperties agentProperties,
                                   AgentIdDataSource agentIdSource) {
    this.messagePublisher = messagePublisher;
    this.agentIdSource = agentIdSource;
    // Build metadata is optional. When it is absent, null is passed to every result.
    this.build = agentProperties.build().orElse(null);
  }

  /**
   * Publishes successfully collected readings to the Saymon Backend for further persistence.
   * <p>
   * If the message can't be sent, the failure is logged and the readings are dropped.
   * @param task executed task
   * @param readings metrics data collected during the task execution
   * @param headers task execution metadata
   */
  public void handleReadings(SensorTask task, Object readings, TaskResultHeaders headers) {
    SensorTaskResult result = SensorTaskResult.readings(
      task,
      agentIdSource.agentId(),
        build,
        readings,
      headers
    );
    doPublish(result);
  }

  /**
   * Publishes the sensor metadata. It is important to send such messages to create a proper mapping of readings
   * to the receivers (dashboards) on the server side. This type of message helps backend to properly convert
   * metric names of the readings to the values that are visible to user.
   * @param task executed task
   * @param metadata result metadata of the sensor
   */
  public void handleMetadata(SensorTask task, ResultMetadata metadata) {
    SensorTaskResult result = SensorTaskResult.metadata(
        task,
        agentIdSource.agentId(),
        build,
        metadata
    );
    doPublish(result);
  }

  /**
   * Publishes an exception occurred during the task execution.
   * @param task executed task
   * @param cause an exception that occurred
   */
  public void handleError(SensorTask task, Throwable cause) {
    // Uses empty headers, so this result carries no entity, trace or timing headers.
    handleError(task, cause, new TaskResultHeaders());
  }

  /**
   * Publishes an exception occurred during the task execution.
   * @param task executed task
   * @param cause an exception that occurred
   * @param headers task execution metadata
   */
  public void handleError(SensorTask task, Throwable cause, TaskResultHeaders headers) {
    // A result without an entity id or type is dropped after a warning and never published.
    if (task.entityId() == null || task.entityType() == null) {
      logger.atWarn()
          .addKeyValue("task", task)
          .log("Can't handle sensor error because sensor task is malformed.");
      return;
    }

    // Overwrites any request id already in the headers, storing null when the task has none.
    headers.put(TaskResultHeaders.REQUEST_ID, task.requestId());

    Integer errorCode = null;
    if (cause instanceof CommandExecutionException commandExecutionException) {
      Integer exitCode = commandExecutionException.getExitCode();
      // Exit code 143 is the only one mapped to an error code. A null or any other exit code
      // leaves errorCode null.
      if (exitCode != null && exitCode == BaseCommand.KILLED_EXIT_CODE) {
        errorCode = Constants.SaymonErrorCodes.KILLED.getValue();
      }
    }

    SensorTaskResult result = SensorTaskResult.error(
      task,
      agentIdSource.agentId(),
        build,
        cause,
        errorCode,
      headers
    );
    doPublish(result);
  }

  /**
   * Publishing failures are logged and swallowed, so a backend problem never fails the worker. The
   * result is dropped and not retried.
   */
  private void doPublish(SensorTaskResult taskResult) {
    try {
      messagePublisher.publish(taskResult);
    } catch (Exception ex) {
      logger.warn("Failed to publish sensor task result {}.", taskResult, ex);
    }
  }
}

package net.ixrelia.saymon.agent.handler;

import java.util.HashMap;

/**
 * A simple HashMap headers wrapper for easier building.
 */
public class TaskResultHeaders extends HashMap<String, Object> {
  /**
   * These strings are the header names. Values are stored as Object and may be null.
   */
  public static final String AGENT_ID = "agentId";
  public static final String ENTITY_ID = "entityId";
  public static final String ENTITY_TYPE = "entityType";

  public static final String AGENT_VERSION = "version";

  /** The schedule time of the task set on agent side */
  public static final String TASK_SCHEDULE_TIME = "scheduleTime";

  public static final String TRACE_ID = "traceId";

  /** Time when the task start to execute */
  public static final String JOB_START_TIME = "startTime";
  /** Time when the task execution completed, successfully or with an error */
  public static final String JOB_COMPLETE_TIME = "completeTime";
  /** The time when the task result was sent */
  public static final String RESULT_SEND_TIME = "sendTime";

  public static final String STAT_OPERATORS = "statOperators";
  public static final String REQUEST_ID = "requestId";

  /**
   * Returns true whenever the key is present, even if its value is null.
   */
  public boolean hasStatOperators() {
    return this.containsKey(STAT_OPERATORS);
  }
}

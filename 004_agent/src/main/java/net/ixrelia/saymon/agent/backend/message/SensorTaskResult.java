package net.ixrelia.saymon.agent.backend.message;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

import net.ixrelia.saymon.agent.config.BuildMetadata;
import net.ixrelia.saymon.agent.handler.TaskResultHeaders;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorTask;

import org.jetbrains.annotations.Nullable;

/**
 * Abstraction of a sensor/monitoring task result outcome
 */
public class SensorTaskResult {
    /**
     * Set when the object is constructed, in epoch milliseconds, not when the task ran.
     */
    private final long timestamp = System.currentTimeMillis();
    private final String entityId;
    private final String entityType;
    private final String taskType;
    private final long period;
    private final String agentId;
    @Nullable
    private final String agentVersion;
    @Nullable
    private final String agentBuild;
    private final Object payload;
    @Nullable
    private final SensorError sensorError;
    private final TaskResultHeaders headers = new TaskResultHeaders();

    /**
     * Missing parts get defaults. Version "1.2.3" with no build gives "1.2.3-0", and both missing
     * give "0.0.0-0".
     */
    private String versionHeader() {
        return Optional.ofNullable(agentVersion).orElse("0.0.0")
                .concat("-")
                .concat(Optional.ofNullable(agentBuild).orElse("0"));
    }

    /**
     * Instances come only from the factories. All of them go through these null checks, so
     * entityId, entityType, taskType, agentId and payload are never null.
     */
    private SensorTaskResult(String entityId,
                             String entityType,
                             String taskType,
                             long period,
                             String agentId,
                             @Nullable String agentVersion,
                             @Nullable String agentBuild,
                             Object payload,
                             @Nullable SensorError sensorError,
                             TaskResultHeaders headers) {
        this.entityId = Objects.requireNonNull(entityId, "entityId could not be null");
        this.entityType = Objects.requireNonNull(entityType, "entityType could not be null");
        this.taskType = Objects.requireNonNull(taskType, "taskType could not be null");
        this.period = period;
        this.agentId = Objects.requireNonNull(agentId, "agentId could not be null");
        this.agentVersion = agentVersion;
        this.agentBuild = agentBuild;
        this.payload = Objects.requireNonNull(payload, "payload could not be null");
        this.sensorError = sensorError;

        // Caller headers are copied first, so the agent's own "agentId" and "version" are the last
        // values put for those keys. versionHeader() reads agentVersion and agentBuild, so it must
        // run after they are assigned. Called earlier, it would always give "0.0.0-0".
        this.headers.putAll(headers);
        this.headers.put(TaskResultHeaders.AGENT_ID, agentId);
        this.headers.put(TaskResultHeaders.AGENT_VERSION, versionHeader());
    }

    /**
     * SensorTaskResult factory method
     * @param task associated task
     * @param agentId agent identifier
     * @param build agent build (if present)
     * @param payload task outcome - payload (any data-object)
     * @param headers custom headers associated with the task result
     * @return constructed {@link SensorTaskResult} instance
     */
    public static SensorTaskResult readings(SensorTask task, String agentId, @Nullable BuildMetadata build, Object payload, TaskResultHeaders headers) {
        // Checked here because task is dereferenced for the constructor arguments.
        Objects.requireNonNull(task, "task could not be null");
        // Duration.toMillis turns 30 seconds into 30000. It throws ArithmeticException if the
        // value overflows a long.
        return new SensorTaskResult(
                task.entityId(),
                task.entityType(),
                task.type().toString(),
                task.period().toMillis(),
                agentId,
                build != null ? build.version().toString() : null,
                build != null ? build.commit() : null,
                payload,
                null,
                headers
        );
    }

    /**
     * SensorTaskResult factory method which is used as a specialized alternative for {@link #readings} method
     * @param task associated task
     * @param agentId agent identifier
     * @param build agent build (if present)
     * @param meta task outcome - {@link ResultMetadata} instance
     * @return constructed {@link SensorTaskResult} instance
     */
    public static SensorTaskResult metadata(SensorTask task, String agentId, @Nullable BuildMetadata build, ResultMetadata meta) {
        // Metadata results never carry caller headers; they start from an empty TaskResultHeaders.
        return readings(task, agentId, build, Objects.requireNonNull(meta, "metadata could not be null"), new TaskResultHeaders());
    }

    /**
     * SensorTaskResult factory method for those cases when task execution was interrupted by error
     * @param task associated task
     * @param agentId agent identifier
     * @param build agent build (if present)
     * @param cause error cause exception
     * @param errorCode error code (optional)
     * @param headers custom headers associated with the task result
     * @return constructed {@link SensorTaskResult} instance
     */
    public static SensorTaskResult error(SensorTask task, String agentId, @Nullable BuildMetadata build, Throwable cause, @Nullable Integer errorCode, TaskResultHeaders headers) {
        Objects.requireNonNull(task, "task could not be null");
        // The payload is an empty map rather than null, to satisfy the constructor's non-null
        // payload rule.
        return new SensorTaskResult(
                task.entityId(),
                task.entityType(),
                Objects.toString(task.type(), "unknown"),
                task.period() != null ? task.period().toMillis() : 0,
                agentId,
                build != null ? build.version().toString() : null,
                build != null ? build.commit() : null,
                Collections.emptyMap(),
                new SensorError(cause, errorCode),
                headers);
    }

    public TaskResultHeaders headers() {
        return headers;
    }

    public long timestamp() {
        return timestamp;
    }

    public String entityId() {
        return entityId;
    }

    public String entityType() {
        return entityType;
    }

    public String taskType() {
        return taskType;
    }

    public long period() {
        return period;
    }

    public String agentId() {
        return agentId;
    }

    @Nullable
    public String agentVersion() {
        return agentVersion;
    }

    @Nullable
    public String agentBuild() {
        return agentBuild;
    }

    public Object payload() {
        return payload;
    }

    @Nullable
    public SensorError sensorError() {
        return sensorError;
    }

    @Override
    public String toString() {
        return "SensorTaskResult{" +
                "headers=" + headers +
                ", entityId='" + entityId + '\'' +
                ", entityType='" + entityType + '\'' +
                ", taskType='" + taskType + '\'' +
                ", period=" + period +
                ", payload=" + payload +
                ", sensorError=" + sensorError +
                '}';
    }

    /**
     * Sensor Task error is represented with this class
     */
    public static class SensorError {
        /**
         * Holds the fully qualified class name, such as java.io.IOException.
         */
        private final String exceptionClass;
        private final String message;
        @Nullable
        private final Integer errorCode;

        private SensorError(Throwable cause, @Nullable Integer errorCode) {
            this.exceptionClass = Objects.requireNonNull(cause, "cause could not be null").getClass().getName();
            // May be null, because Throwable.getMessage() can return null.
            this.message = cause.getMessage();
            this.errorCode = errorCode;
        }

        public String exceptionClass() {
            return exceptionClass;
        }

        public String message() {
            return message;
        }

        @Nullable
        public Integer errorCode() {
            return errorCode;
        }

        @Override
        public String toString() {
            return "SensorError{" +
                    "exceptionClass='" + exceptionClass + '\'' +
                    ", message='" + message + '\'' +
                    ", errorCode=" + errorCode +
                    '}';
        }
    }
}

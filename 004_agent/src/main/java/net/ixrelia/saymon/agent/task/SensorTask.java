/*
 * Builds a sensor task from a backend notification and checks it. from() resolves the type name to
 * a SensorTaskType, takes the period from the notification or the type's default, and lets the
 * type parse the payload. If any step throws, the partial task travels inside a
 * CreateTaskException. validate() runs OVal constraints on the task and on its payload and returns
 * all violations as one error message.
 */
package net.ixrelia.saymon.agent.task;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.ixrelia.saymon.agent.backend.message.SensorTaskNotification;
import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.validation.Positive;
import net.sf.oval.ConstraintViolation;
import net.sf.oval.Validator;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

import org.apache.commons.lang3.StringUtils;

public record SensorTask(
        @NotNull SensorTaskType type,
        @NotBlank @NotNull String entityId,
        @NotBlank @NotNull String entityType,
        SensorRequest payload,
        @Positive @NotNull Duration period,
        String statOperators,
        String requestId
) {

    public static SensorTask from(SensorTaskNotification dto) {
        // Declared outside the try so the catch block can build a partial task from whatever was
        // resolved before the failure.
        SensorTaskType taskType = null;
        Duration period = null;

        try {
            String payloadType = dto.type();
            // A blank type leaves taskType null; building continues, and validate() later reports
            // the @NotNull violation on type.
            if (StringUtils.isNotBlank(payloadType)) {
                // For example "httpRequest" becomes HTTP_REQUEST; an unknown name throws
                // IllegalArgumentException, which lands in the catch below.
                taskType = SensorTaskType.fromString(payloadType);
            }

            // A positive period is taken as milliseconds, e.g. 5000 gives PT5S; zero or less falls
            // back to the type default, such as one minute for PING, and stays null when the type
            // is unknown.
            if (dto.period() > 0L) {
                period = Duration.ofMillis(dto.period());
            } else if (taskType != null) {
                period = taskType.getSchedulingPeriod();
            }

            return new SensorTask(
                    taskType,
                    dto.entityId(),
                    dto.entityType(),
                    taskType != null ? taskType.payloadFromDto(new AgentTaskPayloadDto(dto.payload())) : null,
                    period,
                    dto.statOperators(),
                    dto.requestId()
            );

        } catch (Exception ex) {
            // The payload is left null because its parsing is one of the steps that may have
            // failed.
            SensorTask task = new SensorTask(
                    taskType, dto.entityId(), dto.entityType(), null, period, dto.statOperators(), dto.requestId()
            );

            throw new CreateTaskException(ex, task);
        }

    }

    public TaskValidationResult validate() {
        Validator validator = new Validator();
        List<ConstraintViolation> violations = new ArrayList<>();

        // Covers only the annotations on the task's own components; the payload is a separate
        // object, checked only when present.
        violations.addAll(validator.validate(this));
        if (payload != null) {
            violations.addAll(validator.validate(payload));
        }

        if (!violations.isEmpty()) {
            return TaskValidationResult.error(violations.toString());
        }

        return TaskValidationResult.ok();
    }

    public String getId() {
        // Example: entityId "42" and entityType "host" give "42-host"; the task type is not part
        // of the id.
        return this.entityId + "-" + this.entityType;
    }

    @Override
    public String toString() {
        return "SensorTask{" +
                "type=" + type +
                ", entityId='" + entityId + '\'' +
                ", entityType='" + entityType + '\'' +
                ", period=" + period +
                ", statOperators=" + statOperators +
                ", requestId=" + requestId +
                '}';
    }
}

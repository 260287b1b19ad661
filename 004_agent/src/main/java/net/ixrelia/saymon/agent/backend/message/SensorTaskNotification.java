package net.ixrelia.saymon.agent.backend.message;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Abstraction of a sensor/monitoring task message
 * @param entityId subject of the task
 * @param entityType subject type
 * @param type task type
 * @param period task scheduling period
 * @param payload task entity attributes (represented as a map)
 * @param statOperators data aggregation operators
 * @param requestId request id of the task (if present)
 */
public record SensorTaskNotification(
        String entityId,
        String entityType,
        String type,
        long period,
        @Nullable Map<String, Object> payload,
        @Nullable String statOperators,
        @Nullable String requestId) {

    /**
     * Never returns null. A present payload comes back as a read-only view, so it still shows any
     * later changes to the backing map.
     */
    public Map<String, Object> payload() {
        return this.payload != null ? Collections.unmodifiableMap(this.payload) : Collections.emptyMap();
    }

    @Override
    public String toString() {
        // payload is left out of this text.
        return "SensorTaskNotification{" +
                "entityId='" + entityId + '\'' +
                ", entityType='" + entityType + '\'' +
                ", type='" + type + '\'' +
                ", period=" + period +
                ", statOperators=" + statOperators +
                ", requestId=" + requestId +
                '}';
    }

    @Nullable
    @Override
    public String statOperators() {
        return statOperators;
    }

    @Nullable
    @Override
    public String requestId() {
        return requestId;
    }
}

/*
 * Request that carries only the fullList flag taken from the task payload, false when the field is
 * absent. Equality, hashing and the string form depend on that flag alone, so two requests with
 * the same flag are interchangeable.
 */
package net.ixrelia.saymon.agent.sensor.filesystem;

import com.google.common.base.MoreObjects;

import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.task.SensorRequest;

public class MountedFileSystemRequest implements SensorRequest {

    private final boolean fullList;

    public MountedFileSystemRequest(final AgentTaskPayloadDto payloadDto) {
        this.fullList = payloadDto.getBooleanField("fullList").orElse(false);
    }

    public boolean isFullList() {
        return fullList;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals this one.
        if (o == null || getClass() != o.getClass()) return false;
        final MountedFileSystemRequest that = (MountedFileSystemRequest) o;
        return fullList == that.fullList;
    }

    @Override
    public int hashCode() {
        // Gives 1 for true and 0 for false, which matches equals, since the flag is the only
        // compared field.
        return (fullList ? 1 : 0);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("fullList", fullList)
                .toString();
    }
}

/*
 * Holds the process query taken from an agent task payload, with OVal annotations declaring that
 * it must be present and not blank. The constructor itself leaves the query null when the field is
 * absent. The factory passes the query to the process sensor. equals and hashCode compare only
 * this one field and treat two nulls as equal.
 */
package net.ixrelia.saymon.agent.sensor.process;

import com.google.common.base.MoreObjects;

import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

@SuppressWarnings("WeakerAccess")
public class ProcessInfoRequest implements SensorRequest {

    @NotNull
    @NotBlank
    private final String processQuery;

    public ProcessInfoRequest(final AgentTaskPayloadDto dto) {
        this.processQuery = dto.getStringField("processQuery").orElse(null);
    }

    public String getProcessQuery() {
        return processQuery;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ProcessInfoRequest that = (ProcessInfoRequest) o;
        return processQuery != null ? processQuery.equals(that.processQuery) : that.processQuery == null;
    }

    @Override
    public int hashCode() {
        return processQuery != null ? processQuery.hashCode() : 0;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("processQuery", processQuery)
                .toString();
    }
}

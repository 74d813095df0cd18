/*
 * Holds the filter for an inspection log query: an execute time window, a scope string and a
 * system id. Each field is null until set, and nothing here checks that the start comes before the
 * end.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * What inspection logs are queried with.
 */
public class InspectLogQueryParamDTO implements Serializable {
    private Date executeTimeEnd;
    private Date executeTimeStart;
    /**
     * A free string; this class enforces no set of allowed values.
     */
    private String inspectLogScope;
    private Long systemId;

    public Date getExecuteTimeEnd() {
        return executeTimeEnd;
    }

    public void setExecuteTimeEnd(Date executeTimeEnd) {
        this.executeTimeEnd = executeTimeEnd;
    }

    public Date getExecuteTimeStart() {
        return executeTimeStart;
    }

    public void setExecuteTimeStart(Date executeTimeStart) {
        this.executeTimeStart = executeTimeStart;
    }

    public String getInspectLogScope() {
        return inspectLogScope;
    }

    public void setInspectLogScope(String inspectLogScope) {
        this.inspectLogScope = inspectLogScope;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }
}

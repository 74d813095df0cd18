/*
 * Names the reports whose plan amounts are recalculated by a list of report ids, with a system id
 * and a report period id set alongside.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Which reports have their plan amounts recalculated.
 */
public class RecalculateReportPlanAmtParamDTO implements Serializable {
    private List<Long> reportIds;
    private Long systemId;
    private Long reportPeriodId;

    /**
     * Returns the same list that was set, so a caller's later changes to it show here.
     */
    public List<Long> getReportIds() {
        return reportIds;
    }

    public void setReportIds(List<Long> reportIds) {
        this.reportIds = reportIds;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }
}

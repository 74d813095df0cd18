/*
 * Serializable query parameters for plan change reports: a body system id, a report org id, and
 * the report period given either as one id or as a list. Every field is a nullable object with a
 * plain getter and setter.
 */
package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;
import java.util.List;

/**
 * What plan change reports are queried with.
 */
public class PlanChangeReportQDTO implements Serializable {
    private Long bodySysId;
    private Long reportOrgId;
    private Long reportPeriodId;
    /**
     * Exists alongside reportPeriodId so that several periods can be given at once. Nothing here
     * keeps the two period fields consistent with each other.
     */
    private List<Long> reportPeriodIdList;

    public Long getBodySysId() {
        return bodySysId;
    }

    public void setBodySysId(Long bodySysId) {
        this.bodySysId = bodySysId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public List<Long> getReportPeriodIdList() {
        return reportPeriodIdList;
    }

    public void setReportPeriodIdList(List<Long> reportPeriodIdList) {
        this.reportPeriodIdList = reportPeriodIdList;
    }
}

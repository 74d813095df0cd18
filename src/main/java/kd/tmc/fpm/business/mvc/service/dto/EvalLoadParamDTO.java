/*
 * Carries the inputs for loading a summary plan's evaluation: a list of report data ids together
 * with the reportTypeId, sumOrgId, sumRecordId and systemId. It is a plain mutable holder: every
 * field is null until its setter runs, and is read back as set with no checks.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * What the evaluation of a summary plan is loaded with.
 */
public class EvalLoadParamDTO implements Serializable {
    /**
     * Report data ids are kept as strings, while every other id here is a Long.
     */
    private List<String> reportDataIdList;
    private Long reportTypeId;
    private Long sumOrgId;
    private Long sumRecordId;
    private Long systemId;

    public List<String> getReportDataIdList() {
        return reportDataIdList;
    }

    public void setReportDataIdList(List<String> reportDataIdList) {
        this.reportDataIdList = reportDataIdList;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getSumOrgId() {
        return sumOrgId;
    }

    public void setSumOrgId(Long sumOrgId) {
        this.sumOrgId = sumOrgId;
    }

    public Long getSumRecordId() {
        return sumRecordId;
    }

    public void setSumRecordId(Long sumRecordId) {
        this.sumRecordId = sumRecordId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }
}

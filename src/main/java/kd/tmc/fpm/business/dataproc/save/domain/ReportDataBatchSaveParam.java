/*
 * Carries a batch save request by codes rather than ids: the system, template, report org and
 * period codes pick one report, and each entry of batchSaveData is one row of amounts for that
 * report. The setters store the values as given, with no checks.
 */
package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;
import java.util.List;

/**
 * A batch save of report data through the SDK: the system, organization, period and template codes and the rows.
 */
public class ReportDataBatchSaveParam implements Serializable {
    /**
     * The rows written to the one report chosen by the four codes; the transfer strategy iterates
     * over it directly, so it must not be null.
     */
    private List<ReportDataBatchSaveObject> batchSaveData;
    /**
     * Matched against the numbers of the members of the system's org dimension.
     */
    private String reportOrgCode;
    /**
     * Matched against the numbers of the members of the system's period dimension.
     */
    private String reportPeriodCode;
    /**
     * Matched against the number of a system record; only that record's id is used afterwards.
     */
    private String systemCode;
    /**
     * Matched against template numbers within the chosen system only.
     */
    private String templateCode;

    public List<ReportDataBatchSaveObject> getBatchSaveData() {
        return batchSaveData;
    }

    public void setBatchSaveData(List<ReportDataBatchSaveObject> batchSaveData) {
        this.batchSaveData = batchSaveData;
    }

    public String getReportOrgCode() {
        return reportOrgCode;
    }

    public void setReportOrgCode(String reportOrgCode) {
        this.reportOrgCode = reportOrgCode;
    }

    public String getReportPeriodCode() {
        return reportPeriodCode;
    }

    public void setReportPeriodCode(String reportPeriodCode) {
        this.reportPeriodCode = reportPeriodCode;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public String getTemplateCode() {
        return templateCode;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }
}

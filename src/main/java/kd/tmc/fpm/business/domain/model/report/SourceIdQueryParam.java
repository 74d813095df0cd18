/*
 * Serializable parameter object that gathers a list of report data with the report, organization,
 * period and system ids, the template type and use type, and a main table flag. Every field is set
 * and read only through plain accessors. Nothing here checks that the ids agree with the rows in
 * the report data list.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;

/**
 * What the source ids of report data are looked up with.
 */
public class SourceIdQueryParam implements Serializable {
    /**
     * Held and returned as the same list reference, so changes a caller makes to the list after
     * setting it are seen by every later reader.
     */
    private List<ReportData> reportDataList;
    private Long reportId;
    private Long reportOrgId;
    private Long reportPeriodId;
    private Long systemId;
    /**
     * The two enum fields start null, so a switch on either of them throws NullPointerException
     * until a value is set.
     */
    private TemplateType templateType;
    private TemplateUseType templateUseType;
    /**
     * Primitive boolean, so an instance that never had setMainTable called reads as false rather
     * than as unset.
     */
    private boolean mainTable;

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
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

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public TemplateUseType getTemplateUseType() {
        return templateUseType;
    }

    public void setTemplateUseType(TemplateUseType templateUseType) {
        this.templateUseType = templateUseType;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }
}

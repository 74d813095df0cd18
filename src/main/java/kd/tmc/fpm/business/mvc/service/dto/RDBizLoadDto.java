/*
 * Describes which report data to load: a list of dimensions with value lists, a report period, the
 * accepted report statuses, a template type and whether the main table is meant. It is a mutable
 * holder with no checks between fields.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;

/**
 * What report data are loaded with: dimensions, values, period, status and template type.
 */
public class RDBizLoadDto implements Serializable {
    private List<Dimension> dimIdList;
    /**
     * Holds one inner list of values per group. Nothing here ties its size or order to dimIdList,
     * so a caller pairing them by position must keep both in step.
     */
    private List<List<Object>> dimValList;
    private Long reportPeriodId;
    private List<ReportStatus> reportStatusList;
    private TemplateType templateType;
    /**
     * A primitive, so it reads false when never set.
     */
    private boolean mainTable;

    public List<Dimension> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<Dimension> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<List<Object>> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<List<Object>> dimValList) {
        this.dimValList = dimValList;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public List<ReportStatus> getReportStatusList() {
        return reportStatusList;
    }

    public void setReportStatusList(List<ReportStatus> reportStatusList) {
        this.reportStatusList = reportStatusList;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }
}

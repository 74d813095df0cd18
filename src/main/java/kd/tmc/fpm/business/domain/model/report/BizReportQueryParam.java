/*
 * Carries the filters of a business report query as serializable state: report, system, period and
 * org ids, plan type, process and bill status, a per-dimension value filter, and flags for
 * main-table and smart-version reads. Its one derived value tells callers whether the dimension
 * filter holds any entry.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;

import org.apache.commons.collections4.MapUtils;

/**
 * 业务报表查询参数
 */
public class BizReportQueryParam implements Serializable {

    private Long reportId;
    //体系id
    private Long bodySysId;

    private Long reportPeriodId;

    private Long reportOrgId;

    /** 维度值过滤 键为维度id，值为维度值id */
    private Map<Long, List<Object>> dimFilterMap;

    //报表计划类型
    private ReportPlanType reportPlanType;

    //加工状态
    private ReportProcessStatus processStatus;

    //单据状态
    private ReportStatus reportStatus;

    /** 是否查询主表数据 */
    private boolean mainTable;

    /**
     * Like mainTable, a primitive flag that is false until set; its accessors are isSmartVersion
     * and setSmartVersion.
     */
    private boolean isSmartVersion;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getBodySysId() {
        return bodySysId;
    }

    public void setBodySysId(Long bodySysId) {
        this.bodySysId = bodySysId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public ReportPlanType getReportPlanType() {
        return reportPlanType;
    }

    public void setReportPlanType(ReportPlanType reportPlanType) {
        this.reportPlanType = reportPlanType;
    }

    public ReportProcessStatus getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(ReportProcessStatus processStatus) {
        this.processStatus = processStatus;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public boolean isSmartVersion() {
        return isSmartVersion;
    }

    public void setSmartVersion(boolean smartVersion) {
        isSmartVersion = smartVersion;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    /**
     * Values are List<Object>, so member ids may arrive in any boxed type. isFilterByDimVal treats
     * both a null map and an empty map as no filter.
     */
    public Map<Long, List<Object>> getDimFilterMap() {
        return dimFilterMap;
    }

    public void setDimFilterMap(Map<Long, List<Object>> dimFilterMap) {
        this.dimFilterMap = dimFilterMap;
    }

    /**
     * Delegates to MapUtils.isNotEmpty, which is true only for a non-null map with at least one
     * key. A null map gives false and an empty map gives false. A map with key 5 mapped to an
     * empty list still gives true, because only keys are counted.
     */
    public boolean isFilterByDimVal() {
        return MapUtils.isNotEmpty(this.dimFilterMap);
    }
}

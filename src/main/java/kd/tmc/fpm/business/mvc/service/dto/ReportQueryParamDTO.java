/*
 * Carries the query options for loading one report: the plan system, the report ID, and two flags
 * for whether reference data and rolling data are also fetched.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

public class ReportQueryParamDTO implements Serializable {

    /**
     * 体系
     */
    private FundPlanSystem system;

    /**
     * 表单ID
     */
    private Long reportId;

    /**
     * 是否查询参考数据
     */
    private Boolean queryRefData;

    /**
     * 是否查询滚动数据
     */
    private Boolean queryRollData;


    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    /**
     * The flag is a Boolean wrapper and is null until set, so unboxing it straight into a
     * condition throws a NullPointerException.
     */
    public Boolean getQueryRefData() {
        return queryRefData;
    }

    public void setQueryRefData(Boolean queryRefData) {
        this.queryRefData = queryRefData;
    }

    public Boolean getQueryRollData() {
        return queryRollData;
    }

    public void setQueryRollData(Boolean queryRollData) {
        this.queryRollData = queryRollData;
    }

}

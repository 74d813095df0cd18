/*
 * Holds the inputs for recalculating summed plan amounts: one system ID, the report org and metric
 * member ID lists, a plan type and a period ID. It is a plain Serializable bean: each field starts
 * as null and is filled through setters, and nothing checks the values.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportPlanType;

public class RecalculateSumPlanAmtParamDTO implements Serializable {

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * 体系ID
     */
    private Long systemId;

    /**
     * 核算主体ID
     */
    private List<Long> reportOrgIds;

    /**
     * 指标ID列表
     */
    private List<Long> metricMemberIds;

    /**
     * 计划类型
     */
    private ReportPlanType reportPlanType;

    public  Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<Long> getReportOrgIds() {
        return reportOrgIds;
    }

    public void setReportOrgIds(List<Long> reportOrgIds) {
        this.reportOrgIds = reportOrgIds;
    }

    public List<Long> getMetricMemberIds() {
        return metricMemberIds;
    }

    public void setMetricMemberIds(List<Long> metricMemberIds) {
        this.metricMemberIds = metricMemberIds;
    }

    public ReportPlanType getReportPlanType() {
        return reportPlanType;
    }

    public void setReportPlanType(ReportPlanType reportPlanType) {
        this.reportPlanType = reportPlanType;
    }

    /**
     * reportPeriodId is declared at the end of the class but is an ordinary field like the others
     * and is null until set.
     */
    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    /**
     * 阶段ID
     */
    private Long reportPeriodId;
}

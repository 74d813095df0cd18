/*
 * Carries the input for one rule-check run. It holds the reports to verify, the data source type,
 * the per-report ReportRuleCheckDTO entries, two commit-context flags and a report-manager JSON
 * string. It can be built with the three-argument constructor or with the no-arg constructor plus
 * setters. Each setter returns this, so calls can be chained.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;

public class ReportRuleCheckParamDTO implements Serializable {
    /**
     * 报表数据源
     */
    private Collection<VerifyReport> verifyReports;
    /**
     * 数据来源
     */
    private ReportDataSourceType dataSourceType;
    /**
     * 报表实体
     */
    private List<ReportRuleCheckDTO> ruleChecks;
    /**
     * 是不是来自单据提交
     */
    private boolean isFromCommit;

    /**
     * 是不是其他批量提交
     */
    private boolean isBatchCommit;

    /**
     * 报表类型JSON
     */
    private String reportManagerJson;

    /**
     * Sets only the source type and the two flags; verifyReports, ruleChecks and reportManagerJson
     * stay null until set.
     */
    public ReportRuleCheckParamDTO(ReportDataSourceType dataSourceType, boolean isFromCommit, boolean isBatchCommit) {
        this.dataSourceType = dataSourceType;
        this.isFromCommit = isFromCommit;
        this.isBatchCommit = isBatchCommit;
    }

    /**
     * With this constructor both flags start as false, because they are primitive booleans, and
     * every reference field starts as null.
     */
    public ReportRuleCheckParamDTO() {
    }

    public Collection<VerifyReport> getVerifyReports() {
        return verifyReports;
    }

    /**
     * Returns this so setters can be chained, for example new
     * ReportRuleCheckParamDTO().setVerifyReports(r).setRuleChecks(c); the collection is stored as
     * given, not copied.
     */
    public ReportRuleCheckParamDTO setVerifyReports(Collection<VerifyReport> verifyReports) {
        this.verifyReports = verifyReports;
        return this;
    }

    public ReportDataSourceType getDataSourceType() {
        return dataSourceType;
    }

    public ReportRuleCheckParamDTO setDataSourceType(ReportDataSourceType dataSourceType) {
        this.dataSourceType = dataSourceType;
        return this;
    }

    public List<ReportRuleCheckDTO> getRuleChecks() {
        return ruleChecks;
    }

    public ReportRuleCheckParamDTO setRuleChecks(List<ReportRuleCheckDTO> ruleChecks) {
        this.ruleChecks = ruleChecks;
        return this;
    }

    public boolean isFromCommit() {
        return isFromCommit;
    }

    /**
     * Writes isFromCommit, the field behind isFromCommit(); the parameter name drops the "is"
     * prefix.
     */
    public ReportRuleCheckParamDTO setFromCommit(boolean fromCommit) {
        isFromCommit = fromCommit;
        return this;
    }

    public boolean isBatchCommit() {
        return isBatchCommit;
    }

    public ReportRuleCheckParamDTO setBatchCommit(boolean batchCommit) {
        isBatchCommit = batchCommit;
        return this;
    }

    public String getReportManagerJson() {
        return reportManagerJson;
    }

    public ReportRuleCheckParamDTO setReportManagerJson(String reportManagerJson) {
        this.reportManagerJson = reportManagerJson;
        return this;
    }
}

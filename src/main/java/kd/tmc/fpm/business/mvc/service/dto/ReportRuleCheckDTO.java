/*
 * Describes one report to be checked against its verification rules. It holds the org, report type
 * and period with their names, the report and record IDs, the data source type and data source,
 * the rules, the plan system and its ID, a number, and the commit flags. It is filled field by
 * field through setters, and the setters do not keep related fields in step, such as system and
 * systemId, or orgId and orgName. ReportRuleCheckParamDTO carries a list of these alongside its
 * own report-manager JSON and commit flags.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;

public class ReportRuleCheckDTO implements Serializable {

    /**
     * 冗余核算主体ID
     */
    private Long orgId;
    /**
     * 冗余核算主体名称
     */
    private String orgName;
    /**
     * 冗余报表类型ID
     */
    private Long reportTypeId;
    /**
     * 冗余报表期间ID
     */
    private Long reportPeriodId;

    /**
     * 冗余报表期间名称
     */
    private String reportPeriodName;
    /**
     * 报表ID
     */
    private Long reportId;

    /**
     * 报表单据ID
     */
    private Long recordId;

    /**
     * 数据来源
     */
    private ReportDataSourceType dataSourceType;
    /**
     * 核算表
     */
    private ReportDataSource dataSource;
    /**
     * 校验规则
     */
    private List<ReportVerifyRule> verifyRules;

    /**
     * A raw JSON string that this class only stores; its content is not parsed or checked here.
     */
    private String reportManagerJson;

    /**
     * Stored as a plain string, and nothing here limits which values it may hold.
     */
    private String templateType;
    /**
     * 体系
     */
    private FundPlanSystem system;

    /**
     * 编号
     */
    private String number;

    /**
     * 是不是来自单据提交
     */
    private Boolean fromCommit;

    /**
     * 是不是批量提交
     */
    private Boolean batchCommit;

    /**
     * 体系ID
     */
    private Long systemId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }


    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public ReportDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(ReportDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public List<ReportVerifyRule> getVerifyRules() {
        return verifyRules;
    }

    public void setVerifyRules(List<ReportVerifyRule> verifyRules) {
        this.verifyRules = verifyRules;
    }

    public String getReportPeriodName() {
        return reportPeriodName;
    }

    public void setReportPeriodName(String reportPeriodName) {
        this.reportPeriodName = reportPeriodName;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public ReportDataSourceType getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(ReportDataSourceType dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public String getReportManagerJson() {
        return reportManagerJson;
    }

    public void setReportManagerJson(String reportManagerJson) {
        this.reportManagerJson = reportManagerJson;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Unlike the primitive flags in ReportRuleCheckParamDTO, this is a Boolean wrapper and may be
     * null, so callers have to check for null before unboxing.
     */
    public Boolean getFromCommit() {
        return fromCommit;
    }

    public void setFromCommit(Boolean fromCommit) {
        this.fromCommit = fromCommit;
    }

    public Boolean getBatchCommit() {
        return batchCommit;
    }

    public void setBatchCommit(Boolean batchCommit) {
        this.batchCommit = batchCommit;
    }

    /**
     * Set independently of system, so it can differ from the ID of the FundPlanSystem stored in
     * this object.
     */
    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }
}

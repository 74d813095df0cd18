/*
 * Serializable parameter object for saving a single report data row. It carries the ids that
 * locate the row (report, template, period, organisation, currency, subject, company, settlement
 * type), its amount fields, its status, and a list of metric members.
 * ReportDataSDKService.saveReportData decodes one of these from Base64 and passes it to
 * ReportDataSaveService. The open API annotations label the type and each field, and the accessors
 * only read and write fields, so anything not set stays null.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;

/**
 * @description: 报表数据保存实体类
 */
@ApiModel
public class ReportDataSaveObject implements Serializable {

    // 报表数据信息
    @ApiParam("报表数据Id")
    private Long reportId;
    @ApiParam("报表数据reportDataId")
    private Long reportDataId;
    @ApiParam("体系ID")
    private Long systemId;
    @ApiParam("模板ID")
    private Long templateId;
    @ApiParam("模板名称")
    private String templateName;
    @ApiParam("编报期间ID")
    private Long reportPeriodId;
    @ApiParam("编报主体ID")
    private Long reportOrgId;
    /**
     * Stored separately from the single reportOrgId above, and nothing here keeps the two
     * consistent; the setter keeps the caller's list reference rather than a copy.
     */
    @ApiParam("编报主体")
    private List<Long> reportOrgIds;
    @ApiParam("币种ID")
    private Long currencyId;
    @ApiParam("计划科目ID")
    private Long subjectId;
    @ApiParam("公司ID")
    private Long companyId;
    @ApiParam("结算方式ID")
    private Long settleTypeId;
    @ApiParam("主维度数据分录期间ID")
    private Long entryPeriodId;
    /**
     * The field name starts with a capital letter; getMetricMembers and setMetricMembers are its
     * only accessors, and any serialized form uses this field name as it stands.
     */
    @ApiParam("度量值列表")
    private List<MetricMember> MetricMembers;


    // 报表数据字段信息
    @ApiParam("上报计划额度")
    private BigDecimal reportPlanAmt;
    /**
     * Every amount is a BigDecimal that stays null until it is set; nothing here defaults it to
     * zero, so readers must handle null.
     */
    @ApiParam("原始计划额度(核定额度)")
    private BigDecimal originalPlanAmt;
    @ApiParam("计划参考值")
    private BigDecimal planReferenceAmt;
    @ApiParam("抵消金额")
    private BigDecimal offsetAmt;
    @ApiParam("实际数")
    private BigDecimal actAmt;
    @ApiParam("预占数")
    private BigDecimal lockAmt;
    @ApiParam("报表状态")
    private ReportStatus reportStatus;
    /**
     * Declared as the boxed Boolean so that an unset flag is null rather than false.
     */
    @ApiParam("生效状态")
    private Boolean effectFlag;


    /**
     * 度量值成员信息
     */
    @ApiModel
    public static class MetricMember implements Serializable {
        /**
         * MetricMember implements Serializable because its instances travel inside the
         * MetricMembers list when the enclosing object is Base64-serialized, and serialization
         * would fail on any element that is not serializable.
         */
        @ApiParam("ID")
        private Long id;
        @ApiParam("编码 ")
        private String number;
        @ApiParam("名称")
        private String name;
        /**
         * The free-text metrictype and the templateMetricType enum below are set independently,
         * and no code here derives one from the other.
         */
        @ApiParam("类型")
        private String metrictype;
        @ApiParam("度量值类型")
        private TemplateMetricType templateMetricType;
        /**
         * Like the outer amounts, planAmt is null until set.
         */
        @ApiParam("计划数")
        private BigDecimal planAmt;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMetrictype() {
            return metrictype;
        }

        public void setMetrictype(String metrictype) {
            this.metrictype = metrictype;
        }

        public BigDecimal getPlanAmt() {
            return planAmt;
        }

        public void setPlanAmt(BigDecimal planAmt) {
            this.planAmt = planAmt;
        }

        public TemplateMetricType getTemplateMetricType() {
            return templateMetricType;
        }

        public void setTemplateMetricType(TemplateMetricType templateMetricType) {
            this.templateMetricType = templateMetricType;
        }
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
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

    public List<Long> getReportOrgIds() {
        return reportOrgIds;
    }

    public void setReportOrgIds(List<Long> reportOrgIds) {
        this.reportOrgIds = reportOrgIds;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getSettleTypeId() {
        return settleTypeId;
    }

    public void setSettleTypeId(Long settleTypeId) {
        this.settleTypeId = settleTypeId;
    }

    public Long getEntryPeriodId() {
        return entryPeriodId;
    }

    public void setEntryPeriodId(Long entryPeriodId) {
        this.entryPeriodId = entryPeriodId;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes members changes this
     * object.
     */
    public List<MetricMember> getMetricMembers() {
        return MetricMembers;
    }

    public void setMetricMembers(List<MetricMember> metricMembers) {
        MetricMembers = metricMembers;
    }

    public BigDecimal getReportPlanAmt() {
        return reportPlanAmt;
    }

    public void setReportPlanAmt(BigDecimal reportPlanAmt) {
        this.reportPlanAmt = reportPlanAmt;
    }

    public BigDecimal getOriginalPlanAmt() {
        return originalPlanAmt;
    }

    public void setOriginalPlanAmt(BigDecimal originalPlanAmt) {
        this.originalPlanAmt = originalPlanAmt;
    }

    public BigDecimal getPlanReferenceAmt() {
        return planReferenceAmt;
    }

    public void setPlanReferenceAmt(BigDecimal planReferenceAmt) {
        this.planReferenceAmt = planReferenceAmt;
    }

    public BigDecimal getOffsetAmt() {
        return offsetAmt;
    }

    public void setOffsetAmt(BigDecimal offsetAmt) {
        this.offsetAmt = offsetAmt;
    }

    public BigDecimal getActAmt() {
        return actAmt;
    }

    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    /**
     * Returns null if setEffectFlag has never been called, so unboxing the result straight into a
     * boolean can throw NullPointerException.
     */
    public Boolean isEffectFlag() {
        return effectFlag;
    }

    /**
     * Takes a primitive boolean that is autoboxed into the field, so once set the flag cannot be
     * reset to null through this setter.
     */
    public void setEffectFlag(boolean effectFlag) {
        this.effectFlag = effectFlag;
    }
}

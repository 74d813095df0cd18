/*
 * Bundles the filter and navigation parameters for looking up execution records of a budget plan.
 * It carries the body system, plan type and plan, and the period, organisation, subject, currency,
 * company and settlement-method filters. It also holds custom dimension selections, amount unit,
 * query scope, the report data rows to show, the jump type, and the bill, report data and plan ids
 * handed over from the previous page. Every field starts null. Each getter returns exactly the
 * reference its setter stored, so lists and maps are shared with the caller rather than copied.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.ExecRecordShowTypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateType;

/**
 * Serialization succeeds only when the List and Map instances placed in the fields are themselves
 * serializable implementations; the List and Map interface types do not guarantee it.
 */
public class LinkExecRecordParamDTO implements Serializable {

    /** 账套的主体ID */
    private Long bodySystemId;
    /** 方案类型 */
    private Long reportTypeId;

    /** 方案ID */
    private Long reportId;
    /** 筛选期间 */
    private List<Long> periodIds;
    /** 筛选组织 */
    private List<Long> orgIds;
    /** 流向 */
    private String flow;
    /** 筛选预算科目 */
    private List<Long> subjectIds;
    /** 筛选币别 */
    private List<Long> currencyIds;
    /** 筛选公司 */
    private List<Long> companyIds;
    /** 筛选结算方式 */
    private List<Long> settlementMethodIds;
    /** 自定义维度值([维度ID]-[维度成员ID]) */
    private Map<Long, List<Long>> customDimension;
    /** 金额单位 */
    private AmountUnit amountUnit;
    /** 方案查询范围 */
    private TemplateType planQueryScope;

    /** 报表数据ID */
    private List<Long> reportDataIds;

    /**
     * 执行情况跳转类型
     */
    private ExecRecordShowTypeEnum execRecordShowType;

    /**
     * 上一页面传入的业务单据、报表数据及执行方案ID
     */
    private List<Long> lastPageBizBillIds;
    /**
     * Report data ids passed from the previous page, held apart from reportDataIds; each list is
     * set through its own setter.
     */
    private List<Long> lastPageReportDataIds;
    /**
     * Execution plan ids from the previous page. The three previous-page lists are independent
     * fields, and nothing here ties their sizes or positions together.
     */
    private List<Long> lastPageExecutePlanIds;

    public Long getBodySystemId() {
        return bodySystemId;
    }

    public void setBodySystemId(Long bodySystemId) {
        this.bodySystemId = bodySystemId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public List<Long> getSubjectIds() {
        return subjectIds;
    }

    public void setSubjectIds(List<Long> subjectIds) {
        this.subjectIds = subjectIds;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    /**
     * Returns the stored map itself, so changing a member list through it changes this object's
     * filter.
     */
    public Map<Long, List<Long>> getCustomDimension() {
        return customDimension;
    }

    public void setCustomDimension(Map<Long, List<Long>> customDimension) {
        this.customDimension = customDimension;
    }

    /**
     * Null until set; nothing in this class supplies a default unit.
     */
    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public TemplateType getPlanQueryScope() {
        return planQueryScope;
    }

    public void setPlanQueryScope(TemplateType planQueryScope) {
        this.planQueryScope = planQueryScope;
    }

    public List<Long> getReportDataIds() {
        return reportDataIds;
    }

    public void setReportDataIds(List<Long> reportDataIds) {
        this.reportDataIds = reportDataIds;
    }

    /**
     * Null until set; the class does not derive a jump type from the other fields.
     */
    public ExecRecordShowTypeEnum getExecRecordShowType() {
        return execRecordShowType;
    }

    public void setExecRecordShowType(ExecRecordShowTypeEnum execRecordShowType) {
        this.execRecordShowType = execRecordShowType;
    }

    public List<Long> getLastPageBizBillIds() {
        return lastPageBizBillIds;
    }

    public void setLastPageBizBillIds(List<Long> lastPageBizBillIds) {
        this.lastPageBizBillIds = lastPageBizBillIds;
    }

    public List<Long> getLastPageReportDataIds() {
        return lastPageReportDataIds;
    }

    public void setLastPageReportDataIds(List<Long> lastPageReportDataIds) {
        this.lastPageReportDataIds = lastPageReportDataIds;
    }

    public List<Long> getLastPageExecutePlanIds() {
        return lastPageExecutePlanIds;
    }

    public void setLastPageExecutePlanIds(List<Long> lastPageExecutePlanIds) {
        this.lastPageExecutePlanIds = lastPageExecutePlanIds;
    }

    public List<Long> getCompanyIds() {
        return companyIds;
    }

    public void setCompanyIds(List<Long> companyIds) {
        this.companyIds = companyIds;
    }

    public List<Long> getSettlementMethodIds() {
        return settlementMethodIds;
    }

    public void setSettlementMethodIds(List<Long> settlementMethodIds) {
        this.settlementMethodIds = settlementMethodIds;
    }

    /**
     * Independent of reportTypeId; setting one leaves the other unchanged.
     */
    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }
}

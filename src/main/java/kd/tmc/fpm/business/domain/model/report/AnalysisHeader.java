/*
 * Holds the filter and display choices of a fund plan analysis report query as plain serializable
 * state. These include the system id, period, org, subject, currency, company, settlement method
 * and custom dimension selections, summary report ids, amount unit, exchange rate settings, and
 * metric and status filters. The dimension id lists and the custom dimension map start as empty
 * mutable collections that callers can fill through the getters. The metric, status, account,
 * amount and fund position fields stay null until a setter runs. The only behaviour beyond
 * accessors is a toString that prints most fields on one line.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * Setters store the given reference without copying, so a list passed in and later changed by its
 * owner changes this header too. Setters also accept null, which replaces the empty defaults.
 */
public class AnalysisHeader implements Serializable {
    /**
     * Kept fixed at 1 so headers serialized before a compatible field change can still be read;
     * changing it makes Java reject older serialized headers with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    //体系ID
    private Long bodySystemId;
    //年度或月度
    private String dimType;
    /**
     * 报告类型维度---报表分析须取自定义维度ID
     */
    private Long reportTypeId;
    /**
     *使用资金安排报表,维度值多选
     */
    private List<Long> reportTypeIdList;
    /*
     * 版本和时间维度
     */
    private List<Long> periodId = new ArrayList<>(16);
    /*
    *是否包括用途明细
    */
    private boolean containDetailReportType;
    /**
     * 组织维度
     */
    private List<Long> org = new ArrayList<>(16);
    /**
     * 是否流量
     */
    private String flow;
    /**
     * 科目维度
     */
    private List<Long> subjects = new ArrayList<>(16);

    //币种维度
    private List<Long> currency = new ArrayList<>(16);
    //汇总币种
    private Long reportCurrency;
    //汇总币种另选
    private Long disReportCurrency;
    //公司维度
    private List<Long> company = new ArrayList<>(16);
    //结算方式
    private List<Long> settlementMethod = new ArrayList<>(16);
    //自定义维度
    private Map<String, List<Long>> customDimension = new HashMap<>(8);
    /**
     * 显示币种
     */
    private boolean displaycurrency;

    /* 预留参数 */
    private String plannversion;
    /* 业务意图，内部往来抵消状态 */
    private String internalOffsetState;
    /* 汇总报表主表id */
    private Long reportSumId;
    /* 分析报表类型：汇总/非汇总 */
    private AnalysisReportType analysisReportType;
    /* 多维分析报表id */
    private Long analysisTemplateId;
    /**
     * 是否是从多维分析跳转来的
     */
    private Boolean fromMultiDim;
    /**
     * 汇总报表主表组织的 id
     */
    private Long reportSumRecordId;

    /**
     * 单据组织维度，汇总报表配置组织
     */
    private Long sumReportOrg;

    /**
     * 资金持仓报表科目id
     */
    private List<Long> fundPositionAcctIds;

    /**
     * 金额单位
     */
    private AmountUnit amountUnit;
    /**
     * 汇率表
     */
    private Long exchangeRateTableId;
    /**
     * 汇率表-时间
     */
    private Date exchangeRateDate;

    /**
     * 科目维度
     */
    private Dimension accountDim;
    /**
     * 科目维度 Map<科目表id,成员id>
     */
    private Map<Long, Long> accountDimMap;
    /**
     * 金额维度
     */
    private Dimension amtDim;
    /**
     * 金额维度
     */
    private Map<String, Long> amtDimMap;
    /**
     * 指标id
     */
    private List<Long> metricIds;
    /**
     * 指标（多个币种、金额类型、科目、指标关联释义）
     */
    private List<MetricMember> metricMember;

    /**
     * 单据状态
     */
    private List<ReportStatus> reportStatusList;
    /**
     * 流程状态
     */
    private List<BillState> billStateList;

    /**
     * Starts null, is set only through its setter, and does not appear in toString; the same holds
     * for parentAnalyseReportType below.
     */
    private ReportTemplate parentViewTemplate;

    private AnalysisReportType parentAnalyseReportType;

    /**
     * Only reportTypeIdList is created here, with initial capacity 10. The field initializers fill
     * the rest, so reportTypeIdList, periodId, org, subjects, currency, company and
     * settlementMethod are all non-null and empty after construction.
     */
    public AnalysisHeader() {
        this.reportTypeIdList = new ArrayList<>(10);
    }

    /**
     * Null until setReportStatusList runs, unlike the dimension id lists, so callers must check it
     * before iterating.
     */
    public List<ReportStatus> getReportStatusList() {
        return reportStatusList;
    }

    public void setReportStatusList(List<ReportStatus> reportStatusList) {
        this.reportStatusList = reportStatusList;
    }

    /**
     * Also null by default, so a caller may see either null or an empty list here, and the two are
     * distinct states.
     */
    public List<BillState> getBillStateList() {
        return billStateList;
    }

    public void setBillStateList(List<BillState> billStateList) {
        this.billStateList = billStateList;
    }

    /**
     * Used where several report type values are chosen, next to the single reportTypeId. The list
     * is non-null after construction unless a caller passes null to the setter.
     */
    public List<Long> getReportTypeIdList() {
        return reportTypeIdList;
    }

    public void setReportTypeIdList(List<Long> reportTypeIdList) {
        this.reportTypeIdList = reportTypeIdList;
    }

    public Long getAnalysisTemplateId() {
        return analysisTemplateId;
    }

    public void setAnalysisTemplateId(Long analysisTemplateId) {
        this.analysisTemplateId = analysisTemplateId;
    }

    /**
     * Null until set. It is a separate field from metricMember, and setting one does not fill the
     * other.
     */
    public List<Long> getMetricIds() {
        return metricIds;
    }

    public void setMetricIds(List<Long> metricIds) {
        this.metricIds = metricIds;
    }

    public List<MetricMember> getMetricMember() {
        return metricMember;
    }

    public void setMetricMember(List<MetricMember> metricMember) {
        this.metricMember = metricMember;
    }

    public Long getBodySystemId() {
        return bodySystemId;
    }

    public void setBodySystemId(Long bodySystemId) {
        this.bodySystemId = bodySystemId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }


    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    /**
     * Returns the live list, so a caller can add period ids straight into it without calling
     * setPeriodId. The same holds for getOrg, getSubjects, getCurrency, getCompany and
     * getSettlementMethod.
     */
    public List<Long> getPeriodId() {
        return periodId;
    }

    public void setPeriodId(List<Long> periodId) {
        this.periodId = periodId;
    }

    /**
     * Primitive flag that is false on a new header rather than null; displaycurrency behaves the
     * same way.
     */
    public boolean isContainDetailReportType() {
        return containDetailReportType;
    }

    public void setContainDetailReportType(boolean containDetailReportType) {
        this.containDetailReportType = containDetailReportType;
    }

    public List<Long> getOrg() {
        return org;
    }

    public void setOrg(List<Long> org) {
        this.org = org;
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public List<Long> getSubjects() {
        return subjects;
    }

    public void setSubjects(List<Long> subjects) {
        this.subjects = subjects;
    }

    public List<Long> getCurrency() {
        return currency;
    }

    public void setCurrency(List<Long> currency) {
        this.currency = currency;
    }

    /**
     * reportCurrency and disReportCurrency are two separate single ids that both start null, and
     * nothing in this class chooses between them.
     */
    public Long getReportCurrency() {
        return reportCurrency;
    }

    public void setReportCurrency(Long reportCurrency) {
        this.reportCurrency = reportCurrency;
    }

    public Long getDisReportCurrency() {
        return disReportCurrency;
    }

    public void setDisReportCurrency(Long disReportCurrency) {
        this.disReportCurrency = disReportCurrency;
    }

    public List<Long> getCompany() {
        return company;
    }

    public void setCompany(List<Long> company) {
        this.company = company;
    }

    public List<Long> getSettlementMethod() {
        return settlementMethod;
    }

    public void setSettlementMethod(List<Long> settlementMethod) {
        this.settlementMethod = settlementMethod;
    }

    public boolean isDisplaycurrency() {
        return displaycurrency;
    }

    public void setDisplaycurrency(boolean displaycurrency) {
        this.displaycurrency = displaycurrency;
    }

    public String getPlannversion() {
        return plannversion;
    }

    public void setPlannversion(String plannversion) {
        this.plannversion = plannversion;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    /**
     * Returns the stored Date object itself, and the setter keeps the caller's instance, so
     * mutating either Date changes the rate date held here.
     */
    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    /**
     * Null until set, unlike the dimension id lists, which start empty.
     */
    public List<Long> getFundPositionAcctIds() {
        return fundPositionAcctIds;
    }

    public void setFundPositionAcctIds(List<Long> fundPositionAcctIds) {
        this.fundPositionAcctIds = fundPositionAcctIds;
    }

    public Dimension getAccountDim() {
        return accountDim;
    }

    public void setAccountDim(Dimension accountDim) {
        this.accountDim = accountDim;
    }

    /**
     * Keyed by account table id with a member id as the value. It is null until set, so lookups
     * must guard against a missing map as well as a missing key.
     */
    public Map<Long, Long> getAccountDimMap() {
        return accountDimMap;
    }

    public void setAccountDimMap(Map<Long, Long> accountDimMap) {
        this.accountDimMap = accountDimMap;
    }

    public Dimension getAmtDim() {
        return amtDim;
    }

    public void setAmtDim(Dimension amtDim) {
        this.amtDim = amtDim;
    }

    /**
     * Maps String keys to Long ids and is null until set. A get on an absent key returns null, and
     * unboxing that to long would throw a NullPointerException.
     */
    public Map<String, Long> getAmtDimMap() {
        return amtDimMap;
    }

    public void setAmtDimMap(Map<String, Long> amtDimMap) {
        this.amtDimMap = amtDimMap;
    }

    /**
     * Static accessor that always returns 1, the value declared above.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getInternalOffsetState() {
        return internalOffsetState;
    }

    public void setInternalOffsetState(String internalOffsetState) {
        this.internalOffsetState = internalOffsetState;
    }

    public Long getReportSumId() {
        return reportSumId;
    }

    public void setReportSumId(Long reportSumId) {
        this.reportSumId = reportSumId;
    }

    public Long getSumReportOrg() {
        return sumReportOrg;
    }

    public void setSumReportOrg(Long sumReportOrg) {
        this.sumReportOrg = sumReportOrg;
    }

    /**
     * Starts as an empty HashMap with capacity 8, so entries can be put directly. HashMap accepts
     * null values, so a key's list may be null unless the caller prevents it.
     */
    public Map<String, List<Long>> getCustomDimension() {
        return customDimension;
    }

    public void setCustomDimension(Map<String, List<Long>> customDimension) {
        this.customDimension = customDimension;
    }

    public Long getReportSumRecordId() {
        return reportSumRecordId;
    }

    public void setReportSumRecordId(Long reportSumRecordId) {
        this.reportSumRecordId = reportSumRecordId;
    }

    /**
     * Boxed Boolean that is null until set. Writing if (getFromMultiDim()) throws a
     * NullPointerException on null, whereas Boolean.TRUE.equals(getFromMultiDim()) treats null as
     * false.
     */
    public Boolean getFromMultiDim() {
        return fromMultiDim;
    }

    public void setFromMultiDim(Boolean fromMultiDim) {
        this.fromMultiDim = fromMultiDim;
    }

    /**
     * Null until set. analysisReportType and parentAnalyseReportType are independent fields, so
     * setting one leaves the other unchanged.
     */
    public AnalysisReportType getAnalysisReportType() {
        return analysisReportType;
    }

    public void setAnalysisReportType(AnalysisReportType analysisReportType) {
        this.analysisReportType = analysisReportType;
    }

    public ReportTemplate getParentViewTemplate() {
        return parentViewTemplate;
    }

    public void setParentViewTemplate(ReportTemplate parentViewTemplate) {
        this.parentViewTemplate = parentViewTemplate;
    }

    public AnalysisReportType getParentAnalyseReportType() {
        return parentAnalyseReportType;
    }

    public void setParentAnalyseReportType(AnalysisReportType parentAnalyseReportType) {
        this.parentAnalyseReportType = parentAnalyseReportType;
    }

    /**
     * Builds one line from most fields; reportTypeIdList, analysisTemplateId, reportStatusList,
     * billStateList, parentViewTemplate and parentAnalyseReportType do not appear in it.
     */
    @Override
    public String toString() {
        // String concatenation turns null fields into the text null and uses String.valueOf for
        // lists, maps, the Date and the dimension and metric objects, so a null field does not
        // throw here.
        return "AnalysisHeader{" +
                "bodySystemId=" + bodySystemId +
                ", dimType='" + dimType + '\'' +
                ", reportTypeId=" + reportTypeId +
                ", periodId=" + periodId +
                ", containDetailReportType=" + containDetailReportType +
                ", org=" + org +
                ", flow='" + flow + '\'' +
                ", subjects=" + subjects +
                ", currency=" + currency +
                ", reportCurrency=" + reportCurrency +
                ", disReportCurrency=" + disReportCurrency +
                ", company=" + company +
                ", settlementMethod=" + settlementMethod +
                ", customDimension=" + customDimension +
                ", displaycurrency=" + displaycurrency +
                ", plannversion='" + plannversion + '\'' +
                ", internalOffsetState='" + internalOffsetState + '\'' +
                ", reportSumId=" + reportSumId +
                ", analysisReportType=" + analysisReportType +
                ", fromMultiDim=" + fromMultiDim +
                ", reportSumRecordId=" + reportSumRecordId +
                ", sumReportOrg=" + sumReportOrg +
                ", fundPositionAcctIds=" + fundPositionAcctIds +
                ", amountUnit=" + amountUnit +
                ", exchangeRateTableId=" + exchangeRateTableId +
                ", exchangeRateDate=" + exchangeRateDate +
                ", accountDim=" + accountDim +
                ", accountDimMap=" + accountDimMap +
                ", amtDim=" + amtDim +
                ", amtDimMap=" + amtDimMap +
                ", metricIds=" + metricIds +
                ", metricMember=" + metricMember +
                '}';
    }
}

/*
 * Holds one summary plan bill as a mutable, serializable bean: the system, organization, report
 * type and period it was made for, its dates, currencies, rates, amount unit and statuses, and the
 * summary reports it produced. Only currencyRateMap and sumPlanReportList start as empty
 * collections. Every other reference field is null, and the primitives are zero or false, until
 * set. Setters store the given objects by reference and getters return them, so edits through a
 * getter change the record.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;

/**
 * A summary plan bill: the organization, period, report type and the summary reports it made.
 */
public class SumPlanRecord implements Serializable {
    private AmountUnit amountUnit;
    private List<Long> attachtplIdList;
    /**
     * Held as a String while the other ids are Long, so it cannot be compared with them without
     * conversion.
     */
    private String creatorId;
    private List<Long> currencyIdList;
    /**
     * Starts as an empty HashMap, so getCurrencyRateMap returns non-null unless a setter passed
     * null; the map is keyed first by one Long id and then by another.
     */
    private Map<Long, Map<Long, BigDecimal>> currencyRateMap = new HashMap<>();
    private Date declareEndDate;
    private Date declareStartDate;
    /**
     * Boxed and null until set; neither this id nor rateDate is checked against currencyRateMap
     * here.
     */
    private Long exchangeRateTableId;
    private Long id;
    /**
     * Stored on its own; nothing here checks that it appears among the reports in
     * sumPlanReportList.
     */
    private Long mainReportId;
    private String name;
    private String number;
    private Long orgId;
    /**
     * Kept apart from sumPlanReportList and sumPlanReportIdList; none of the three is derived from
     * another here.
     */
    private List<Long> originalReportIdList;
    private List<Long> periodMemberIdList;
    private Date rateDate;
    private String remark;
    /**
     * Not computed from sumPlanReportList; a caller that changes the list must update the count
     * itself, and an unset count is zero.
     */
    private int reportCount;
    /**
     * reportOrg, reportPeriod and reportType sit beside orgId and reportPeriodId; the code here
     * sets no relation among them.
     */
    private Long reportOrg;
    private Long reportPeriod;
    private Long reportPeriodId;
    private Long reportPeriodTypeId;
    /**
     * The two status fields, ReportStatus and BillStatus, are independent; setting one leaves the
     * other unchanged.
     */
    private ReportStatus reportStatus;
    private Long reportType;
    private BillStatus status;
    /**
     * Starts empty, so callers can add reports without a null check until a setter replaces the
     * list.
     */
    private List<SumPlanReport> sumPlanReportList = new ArrayList<>();
    private SumPlanSumType sumPlanSumType;
    private Long systemId;
    /**
     * Primitive, so it reads false until set to true.
     */
    private boolean innerCancel;
    private List<Long> sumPlanReportIdList;
    private Long sumUser;

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public List<Long> getAttachtplIdList() {
        return attachtplIdList;
    }

    public void setAttachtplIdList(List<Long> attachtplIdList) {
        this.attachtplIdList = attachtplIdList;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public List<Long> getCurrencyIdList() {
        return currencyIdList;
    }

    public void setCurrencyIdList(List<Long> currencyIdList) {
        this.currencyIdList = currencyIdList;
    }

    public Map<Long, Map<Long, BigDecimal>> getCurrencyRateMap() {
        return currencyRateMap;
    }

    /**
     * Replaces the initial empty map by reference; passing null makes getCurrencyRateMap return
     * null.
     */
    public void setCurrencyRateMap(Map<Long, Map<Long, BigDecimal>> currencyRateMap) {
        this.currencyRateMap = currencyRateMap;
    }

    public Date getDeclareEndDate() {
        return declareEndDate;
    }

    public void setDeclareEndDate(Date declareEndDate) {
        this.declareEndDate = declareEndDate;
    }

    public Date getDeclareStartDate() {
        return declareStartDate;
    }

    public void setDeclareStartDate(Date declareStartDate) {
        this.declareStartDate = declareStartDate;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMainReportId() {
        return mainReportId;
    }

    public void setMainReportId(Long mainReportId) {
        this.mainReportId = mainReportId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<Long> getOriginalReportIdList() {
        return originalReportIdList;
    }

    public void setOriginalReportIdList(List<Long> originalReportIdList) {
        this.originalReportIdList = originalReportIdList;
    }

    public List<Long> getPeriodMemberIdList() {
        return periodMemberIdList;
    }

    public void setPeriodMemberIdList(List<Long> periodMemberIdList) {
        this.periodMemberIdList = periodMemberIdList;
    }

    public Date getRateDate() {
        return rateDate;
    }

    public void setRateDate(Date rateDate) {
        this.rateDate = rateDate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getReportCount() {
        return reportCount;
    }

    public void setReportCount(int reportCount) {
        this.reportCount = reportCount;
    }

    public Long getReportOrg() {
        return reportOrg;
    }

    public void setReportOrg(Long reportOrg) {
        this.reportOrg = reportOrg;
    }

    public Long getReportPeriod() {
        return reportPeriod;
    }

    public void setReportPeriod(Long reportPeriod) {
        this.reportPeriod = reportPeriod;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getReportPeriodTypeId() {
        return reportPeriodTypeId;
    }

    public void setReportPeriodTypeId(Long reportPeriodTypeId) {
        this.reportPeriodTypeId = reportPeriodTypeId;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public Long getReportType() {
        return reportType;
    }

    public void setReportType(Long reportType) {
        this.reportType = reportType;
    }

    public BillStatus getStatus() {
        return status;
    }

    public void setStatus(BillStatus status) {
        this.status = status;
    }

    public List<SumPlanReport> getSumPlanReportList() {
        return sumPlanReportList;
    }

    /**
     * Replaces the list reference; passing null makes getSumPlanReportList return null.
     */
    public void setSumPlanReportList(List<SumPlanReport> sumPlanReportList) {
        this.sumPlanReportList = sumPlanReportList;
    }

    public SumPlanSumType getSumPlanSumType() {
        return sumPlanSumType;
    }

    public void setSumPlanSumType(SumPlanSumType sumPlanSumType) {
        this.sumPlanSumType = sumPlanSumType;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public boolean isInnerCancel() {
        return innerCancel;
    }

    public void setInnerCancel(boolean innerCancel) {
        this.innerCancel = innerCancel;
    }

    /**
     * Write-only here: no getter is declared for this list or for sumUser.
     */
    public void setSumPlanReportIdList(List<Long> sumPlanReportIdList) {
        this.sumPlanReportIdList = sumPlanReportIdList;
    }

    public void setSumUser(Long sumUser) {
        this.sumUser = sumUser;
    }
}

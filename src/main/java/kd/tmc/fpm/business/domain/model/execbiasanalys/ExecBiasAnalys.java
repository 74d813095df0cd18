/*
 * Holds one execution bias analysis bill as a plain serializable bean: its identity and remark,
 * the funds plan system, organization, report type and period it covers, the declare window, the
 * exchange rate settings and amount unit, its report and process statuses, its source bill, and
 * the report it analyses together with a list of summary plan reports. There is no logic: each
 * getter and setter stores or returns the value as given.
 */
package kd.tmc.fpm.business.domain.model.execbiasanalys;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SourceBillType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;

/**
 * An execution bias analysis bill: the report analysed and the summary plans it compares.
 */
public class ExecBiasAnalys implements Serializable {
    /**
     * Every field is an object type, so each starts null until set, the Long ids and the list
     * included.
     */
    private AmountUnit amountUnit;
    private Long creatorId;
    /**
     * The declare window is held as two separate dates; this class does not check that the start
     * comes before the end.
     */
    private Date declareEndDate;
    private Date declareStartDate;
    private Date exchangeRateDate;
    private Long exrateTableId;
    private Long id;
    private String name;
    private String number;
    /**
     * A process status and a report status are held side by side, each an enum value set on its
     * own.
     */
    private ReportProcessStatus processStatus;
    private String remark;
    /**
     * The report is held as an object, while its organization, period, type and system are also
     * held as plain ids; setting one does not update the others.
     */
    private Report report;
    private Long reportOrgId;
    private Long reportPeriodId;
    private ReportStatus reportStatus;
    private Long reportTypeId;
    private SourceBillType sourceBillType;
    /**
     * Paired with the source bill type field, which is set separately.
     */
    private Long sourcebill;
    /**
     * The setter keeps the caller's list itself, so later changes to that list show through the
     * getter; null is allowed and is not replaced by an empty list.
     */
    private List<SumPlanReport> sumPlanReportList;
    private Long systemId;

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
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

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    public Long getExrateTableId() {
        return exrateTableId;
    }

    public void setExrateTableId(Long exrateTableId) {
        this.exrateTableId = exrateTableId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public ReportProcessStatus getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(ReportProcessStatus processStatus) {
        this.processStatus = processStatus;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public SourceBillType getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(SourceBillType sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourcebill() {
        return sourcebill;
    }

    public void setSourcebill(Long sourcebill) {
        this.sourcebill = sourcebill;
    }

    public List<SumPlanReport> getSumPlanReportList() {
        return sumPlanReportList;
    }

    public void setSumPlanReportList(List<SumPlanReport> sumPlanReportList) {
        this.sumPlanReportList = sumPlanReportList;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }
}

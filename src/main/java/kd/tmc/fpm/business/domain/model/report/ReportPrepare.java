/*
 * Carries the settings recorded when a report is prepared. These cover the control system and
 * report period, the start and close date rules with close times, the sub-level close settings,
 * the exchange rate table and how its date is taken, and an optional fixed entry frequency window.
 * Every method is a plain getter or setter with no checks, and nothing here ties the window fields
 * to the fixedFrequency flag. All field types are serializable, so the whole object can be written
 * with Java serialization.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.time.LocalTime;
import java.util.Date;

import kd.tmc.fpm.business.domain.enums.FixedFrequencyType;
import kd.tmc.fpm.business.domain.enums.ReportPreCloseType;
import kd.tmc.fpm.business.domain.enums.ReportPreRateDateType;
import kd.tmc.fpm.business.domain.enums.ReportPreStartType;
import kd.tmc.fpm.business.domain.enums.ReportPreSubLevel;

/**
 * 表样管理，其实是创建表样的时候设置的信息，记录这里
 */
public class ReportPrepare implements Serializable {

    /**
     * Identifier of the stored record; boxed, so it is null until set.
     */
    private Long id;
    /**
     * Record number; null until set, with no format check.
     */
    private String number;

    /**
     * 管控体系
     */
    private Long systemId;

    /**
     * 报表期间
     */
    private Long reportPeriodId;

    /**
     * 关账日期
     */
    private Date closeDate;

    /**
     * 起算日期类型
     */
    private ReportPreStartType startDateType;

    /**
     * 起算日期
     */
    private Integer startDateDay;

    /**
     * 关账日期类型
     */
    private ReportPreCloseType closeDateType;

    /**
     * 关账日期
     */
    private Integer closeDateDay;

    /**
     * 关账时点
     */
    private LocalTime closeTime;

    /**
     * 是否管控组织层级
     */
    private boolean isCtrOrgLevel;

    /**
     * 子关账设置
     */
    private ReportPreSubLevel reportPreSubLevel;

    /**
     * 子关账时点
     */
    private LocalTime subCloseTime;

    /**
     * 汇率表
     */
    private Long exchangeRateTableId;

    /**
     * 汇率带出日期
     */
    private ReportPreRateDateType rateDateType;

    /**
     * 固定录入频率
     */
    private boolean fixedFrequency;

    /**
     * 开始时间
     */
    private FixedFrequencyType fixedFrequencyStartType;

    /**
     * 开始日期
     */
    private int fixedFrequencyStartDate;

    /**
     * 结束时间
     */
    private FixedFrequencyType fixedFrequencyEndType;

    /**
     * 结束日期
     */
    private int fixedFrequencyEndDate;

    /**
     * 结束时点
     */
    private LocalTime fixedFrequencyEndTime;

    public LocalTime getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(LocalTime closeTime) {
        this.closeTime = closeTime;
    }

    public boolean isCtrOrgLevel() {
        // The field keeps the is prefix while the setter takes ctrOrgLevel; both name the same
        // flag, which is false by default.
        return isCtrOrgLevel;
    }

    public void setCtrOrgLevel(boolean ctrOrgLevel) {
        isCtrOrgLevel = ctrOrgLevel;
    }

    public ReportPreSubLevel getReportPreSubLevel() {
        return reportPreSubLevel;
    }

    public void setReportPreSubLevel(ReportPreSubLevel reportPreSubLevel) {
        this.reportPreSubLevel = reportPreSubLevel;
    }

    public LocalTime getSubCloseTime() {
        return subCloseTime;
    }

    public void setSubCloseTime(LocalTime subCloseTime) {
        this.subCloseTime = subCloseTime;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    /**
     * Returns the stored Date itself; Date is mutable, so changing the returned object changes
     * this record.
     */
    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        // Stores the caller's Date without a copy, so later changes the caller makes to it show up
        // here.
        this.closeDate = closeDate;
    }

    public ReportPreStartType getStartDateType() {
        return startDateType;
    }

    public void setStartDateType(ReportPreStartType startDateType) {
        this.startDateType = startDateType;
    }

    /**
     * Integer, so null means unset, unlike the int fixed-frequency dates, which read 0 when never
     * set.
     */
    public Integer getStartDateDay() {
        return startDateDay;
    }

    public void setStartDateDay(Integer startDateDay) {
        this.startDateDay = startDateDay;
    }

    public ReportPreCloseType getCloseDateType() {
        return closeDateType;
    }

    public void setCloseDateType(ReportPreCloseType closeDateType) {
        this.closeDateType = closeDateType;
    }

    /**
     * Nullable like startDateDay, and no range check is applied to the day number.
     */
    public Integer getCloseDateDay() {
        return closeDateDay;
    }

    public void setCloseDateDay(Integer closeDateDay) {
        this.closeDateDay = closeDateDay;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public ReportPreRateDateType getRateDateType() {
        return rateDateType;
    }

    public void setRateDateType(ReportPreRateDateType rateDateType) {
        this.rateDateType = rateDateType;
    }

    /**
     * Read on its own; the start and end fields below keep their values whether this flag is true
     * or false.
     */
    public boolean isFixedFrequency() {
        return fixedFrequency;
    }

    public void setFixedFrequency(boolean fixedFrequency) {
        this.fixedFrequency = fixedFrequency;
    }

    public FixedFrequencyType getFixedFrequencyStartType() {
        return fixedFrequencyStartType;
    }

    public void setFixedFrequencyStartType(FixedFrequencyType fixedFrequencyStartType) {
        this.fixedFrequencyStartType = fixedFrequencyStartType;
    }

    /**
     * Reads 0 when never set; no range check is applied.
     */
    public int getFixedFrequencyStartDate() {
        return fixedFrequencyStartDate;
    }

    public void setFixedFrequencyStartDate(int fixedFrequencyStartDate) {
        this.fixedFrequencyStartDate = fixedFrequencyStartDate;
    }

    public FixedFrequencyType getFixedFrequencyEndType() {
        return fixedFrequencyEndType;
    }

    public void setFixedFrequencyEndType(FixedFrequencyType fixedFrequencyEndType) {
        this.fixedFrequencyEndType = fixedFrequencyEndType;
    }

    /**
     * Same as the start date: 0 by default, with no range check and no check against the start.
     */
    public int getFixedFrequencyEndDate() {
        return fixedFrequencyEndDate;
    }

    public void setFixedFrequencyEndDate(int fixedFrequencyEndDate) {
        this.fixedFrequencyEndDate = fixedFrequencyEndDate;
    }

    public LocalTime getFixedFrequencyEndTime() {
        return fixedFrequencyEndTime;
    }

    public void setFixedFrequencyEndTime(LocalTime fixedFrequencyEndTime) {
        this.fixedFrequencyEndTime = fixedFrequencyEndTime;
    }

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
}

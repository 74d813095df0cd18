/*
 * Holds the period-related parameters for regulatory report export and import: a report type id, a
 * start fiscal-year string, a preset year count, a week start node, a model string and a set of
 * boolean flags. It has no logic beyond plain accessors, so each value stays at its Java default
 * (null, 0 or false) until its setter is called. The one exception is the week start node, whose
 * getter substitutes Monday when nothing has been set. The object is mutable and unsynchronised,
 * so whoever fills an instance and whoever reads it share the same fields directly.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.period;

import kd.tmc.fpm.common.enums.WeekEnum;

/**
 * @Description 监管上报-期间关联参数
 */
public class PeriodParamInfo {
    /**
     * 管控周期类型视图
     */
    private Long reportType;
    /**
     * 出口参数-起始年度
     */
    private String startFy;
    /**
     * 出口参数-预置租入几年
     */
    private int presetRear;
    /**
     * 管控组合-是否存在季度
     */
    private boolean hasQuarter;
    /**
     * 管控组合-是否存在半年
     */
    private boolean hasHalfYear;
    /**
     * 管控组合-是否存在年度
     */
    private boolean hasYear;
    /**
     * 通用参数反算-半年在年中存在
     */
    private boolean yearInHYear;
    /**
     * 通用参数反算-季度在月中存在
     */
    private boolean quarterinMonth;
    /**
     * 通用参数反算-半年在季度中存在
     */
    private boolean halfYearInQuarter;
    /**
     * 通用参数反算-年在季度中存在
     */
    private boolean yearInQuarter;
    /**
     * 通用参数反算-年在月中存在
     */
    private boolean yearInMonth;
    /**
     * 出口参数-组出-是否存在半年
     */
    private boolean halfyearinMonth;
    /**
     * 管控组合-是否存在旬
     */
    private boolean hastenDay;
    /**
     * 出口参数/通用参数反算-旬在月中存在
     */
    private boolean monthInTenday;
    /**
     * 管控组合-是否存在月
     */
    private boolean hasMonth;
    /**
     * 管控组合-是否存在周（年）
     */
    private boolean hasYearWeek;
    /**
     * 管控组合-是否存在周（月）
     */
    private boolean hasMonthWeek;
    /**
     * 通用参数反算-周（月）在月中存在
     */
    private boolean monthInMonthWeek;
    /**
     * 管控组合-是否存在日
     */
    private boolean hasDay;
    /**
     * 通用参数反算-周（年）在日中存在
     */
    private boolean yearWeekInDay;
    /**
     * 通用参数反算-周（月）在日中存在
     */
    private boolean monthWeekInDay;
    /**
     * 通用参数反算-月在日中存在
     */
    private boolean monthInDay;
    /**
     * 通用参数反算-旬在日中存在
     */
    private boolean tenDayInDay;
    /**
     * 管控模型
     */
    private String model;

    /**
     * 出口参数-周起始节点
     */
    private WeekEnum startNode;

    /**
     * The report type is a boxed Long, so it reads as null until setReportType is called, and
     * callers that unbox it must set it first.
     */
    public Long getReportType() {
        return reportType;
    }

    public void setReportType(Long reportType) {
        this.reportType = reportType;
    }

    /**
     * The start fiscal year is kept as the raw string given to the setter, with no parsing or
     * format check here.
     */
    public String getStartFy() {
        return startFy;
    }

    public void setStartFy(String startFy) {
        this.startFy = startFy;
    }

    /**
     * The preset year count is a primitive int, so an unset value reads as 0 rather than null.
     */
    public int getPresetRear() {
        return presetRear;
    }

    public void setPresetRear(int presetRear) {
        this.presetRear = presetRear;
    }

    /**
     * Like every boolean flag in this class, this one reads false until it is set, so a fresh
     * instance answers false for every has-flag and in-flag.
     */
    public boolean isHasMonth() {
        return hasMonth;
    }

    public void setHasMonth(boolean hasMonth) {
        this.hasMonth = hasMonth;
    }


    /**
     * The getter and setter pairs below only copy a flag in and out. Nothing here derives one flag
     * from another, so keeping related flags consistent, such as a has-flag and its matching
     * in-flag, is up to whoever fills the object.
     */
    public boolean isQuarterinMonth() {
        return quarterinMonth;
    }

    public void setQuarterinMonth(boolean quarterinMonth) {
        this.quarterinMonth = quarterinMonth;
    }

    public boolean isHalfyearinMonth() {
        return halfyearinMonth;
    }

    public void setHalfyearinMonth(boolean halfyearinMonth) {
        this.halfyearinMonth = halfyearinMonth;
    }

    public boolean isHastenDay() {
        return hastenDay;
    }

    public void setHastenDay(boolean hastenDay) {
        this.hastenDay = hastenDay;
    }

    public boolean isMonthInTenday() {
        return monthInTenday;
    }

    public void setMonthInTenday(boolean monthInTenday) {
        this.monthInTenday = monthInTenday;
    }


    /**
     * The year-week and month-week flags are independent fields, and setting one leaves the other
     * unchanged.
     */
    public boolean isHasYearWeek() {
        return hasYearWeek;
    }

    public void setHasYearWeek(boolean hasYearWeek) {
        this.hasYearWeek = hasYearWeek;
    }

    public boolean isHasMonthWeek() {
        return hasMonthWeek;
    }

    public void setHasMonthWeek(boolean hasMonthWeek) {
        this.hasMonthWeek = hasMonthWeek;
    }

    public boolean isMonthInMonthWeek() {
        return monthInMonthWeek;
    }

    public void setMonthInMonthWeek(boolean monthInMonthWeek) {
        this.monthInMonthWeek = monthInMonthWeek;
    }

    public boolean isHasDay() {
        return hasDay;
    }

    public void setHasDay(boolean hasDay) {
        this.hasDay = hasDay;
    }

    public boolean isYearWeekInDay() {
        return yearWeekInDay;
    }

    public void setYearWeekInDay(boolean yearWeekInDay) {
        this.yearWeekInDay = yearWeekInDay;
    }

    public boolean isMonthWeekInDay() {
        return monthWeekInDay;
    }

    public void setMonthWeekInDay(boolean monthWeekInDay) {
        this.monthWeekInDay = monthWeekInDay;
    }

    public boolean isMonthInDay() {
        return monthInDay;
    }

    public void setMonthInDay(boolean monthInDay) {
        this.monthInDay = monthInDay;
    }

    public boolean isTenDayInDay() {
        return tenDayInDay;
    }

    public void setTenDayInDay(boolean tenDayInDay) {
        this.tenDayInDay = tenDayInDay;
    }

    /**
     * The model is stored exactly as given, and a null stays null.
     */
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * A null start node is reported as Monday, whether it was never set or was set to null, so
     * readers always get a value while the field itself keeps null.
     */
    public WeekEnum getStartNode() {
        return startNode == null ? WeekEnum.Monday : startNode;
    }

    /**
     * Passing null here does not make the value absent for readers, because getStartNode then
     * falls back to Monday.
     */
    public void setStartNode(WeekEnum startNode) {
        this.startNode = startNode;
    }

    public boolean isHasQuarter() {
        return hasQuarter;
    }

    public void setHasQuarter(boolean hasQuarter) {
        this.hasQuarter = hasQuarter;
    }

    public boolean isHasHalfYear() {
        return hasHalfYear;
    }

    public void setHasHalfYear(boolean hasHalfYear) {
        this.hasHalfYear = hasHalfYear;
    }

    public boolean isHalfYearInQuarter() {
        return halfYearInQuarter;
    }

    public void setHalfYearInQuarter(boolean halfYearInQuarter) {
        this.halfYearInQuarter = halfYearInQuarter;
    }

    public boolean isHasYear() {
        return hasYear;
    }

    public void setHasYear(boolean hasYear) {
        this.hasYear = hasYear;
    }

    public boolean isYearInHYear() {
        return yearInHYear;
    }

    public void setYearInHYear(boolean yearInHYear) {
        this.yearInHYear = yearInHYear;
    }

    public boolean isYearInQuarter() {
        return yearInQuarter;
    }

    public void setYearInQuarter(boolean yearInQuarter) {
        this.yearInQuarter = yearInQuarter;
    }

    public boolean isYearInMonth() {
        return yearInMonth;
    }

    public void setYearInMonth(boolean yearInMonth) {
        this.yearInMonth = yearInMonth;
    }
}

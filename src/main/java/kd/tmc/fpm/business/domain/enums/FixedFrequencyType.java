/*
 * Describes fixed report frequencies relative to the current period. Both constants use the
 * monthly report type cycle: last month is one step back (-1) and current month has no offset (0).
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;

public enum FixedFrequencyType implements ITypeEnum{
    LAST_MONTH("LAST_MONTH", OrgReportTypeCycleEnum.MONTH.getValue(),-1,2,5),
    CURRENT_MONTH("CURRENT_MONTH",OrgReportTypeCycleEnum.MONTH.getValue(), 0,2,5);
    private final String number;
    private final String reportTypePeriodType;
    /**
     * Offset in periods from the current one; negative values point to past periods.
     */
    private final int distanceCurrent;
    private final int calendarFieldType;
    private final int calendarDateFieldType;

     FixedFrequencyType(String number, String reportTypePeriodType, int distanceCurrent, int calendarFieldType, int calendarDateFieldType) {
        this.number = number;
        this.reportTypePeriodType = reportTypePeriodType;
        this.distanceCurrent = distanceCurrent;
        this.calendarFieldType = calendarFieldType;
        this.calendarDateFieldType = calendarDateFieldType;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public String getReportTypePeriodType() {
        return reportTypePeriodType;
    }

    public int getDistanceCurrent() {
        return distanceCurrent;
    }

    public int getCalendarFieldType() {
        return calendarFieldType;
    }

    public int getCalendarDateFieldType() {
        return calendarDateFieldType;
    }
}

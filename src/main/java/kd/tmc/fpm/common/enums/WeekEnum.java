package kd.tmc.fpm.common.enums;

import java.util.Calendar;

/**
 * 周起始日: the day a week starts on, with its java.util.Calendar day and the day before it.
 */
public enum WeekEnum {

    /**
     * preWeekVal must be the day before weekVal; a new start day needs its matching day before, as
     * with SUNDAY and SATURDAY.
     */
    Monday(Calendar.MONDAY, Calendar.SUNDAY);

    private final int weekVal;

    private final int preWeekVal;

    WeekEnum(int weekVal, int preWeekVal) {
        this.weekVal = weekVal;
        this.preWeekVal = preWeekVal;
    }

    public int getWeekVal() {
        return weekVal;
    }

    public int getPreWeekVal() {
        return preWeekVal;
    }
}

package kd.tmc.fpm.common.enums;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 收支周期 of a periodic plan template, stored in its inoutcycle: the unit by which expect dates
 * repeat.
 */
public enum InoutCycleEnum {

    /**
     * Each cycle is a Calendar field plus an amount. WEEK is 7 DATE units, QUARTER is 3 months and
     * HALFYEAR is 6 months.
     */
    DAY("D", new MultiLangEnumBridge("日", "InoutCycleEnum_0", "tmc-fpm-common"), Calendar.DATE, 1),
    WEEK("W", new MultiLangEnumBridge("周", "InoutCycleEnum_1", "tmc-fpm-common"), Calendar.DATE, 7),
    MONTH("M", new MultiLangEnumBridge("月", "InoutCycleEnum_2", "tmc-fpm-common"), Calendar.MONTH, 1),
    QUARTER("Q", new MultiLangEnumBridge("季", "InoutCycleEnum_3", "tmc-fpm-common"), Calendar.MONTH, 3),
    HALFYEAR("HY", new MultiLangEnumBridge("半年", "InoutCycleEnum_4", "tmc-fpm-common"), Calendar.MONTH, 6),
    YEAR("Y", new MultiLangEnumBridge("年", "InoutCycleEnum_5", "tmc-fpm-common"), Calendar.YEAR, 1);

    private final String code;

    private final MultiLangEnumBridge name;

    /**
     * The Calendar field one cycle adds to, and how much of it.
     */
    private final int calendarField;

    private final int amount;

    InoutCycleEnum(String code, MultiLangEnumBridge name, int calendarField, int amount) {
        this.code = code;
        this.name = name;
        this.calendarField = calendarField;
        this.amount = amount;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The cycle stored under the given code; null when the code is null or unknown.
     */
    public static InoutCycleEnum getByCode(String code) {
        for (InoutCycleEnum cycle : values()) {
            if (cycle.code.equals(code)) {
                return cycle;
            }
        }
        return null;
    }

    /**
     * Expect dates that repeat every repeatCycle cycles; month-based cycles fall on the given day
     * of month, or on the month's last day when it is shorter.
     */
    public static class InoutCycleDay {

        private final InoutCycleEnum cycle;

        /**
         * day is used only by cycles that step by MONTH or YEAR. DAY and WEEK keep the day of
         * month reached by adding days.
         */
        private final int day;

        private final int repeatCycle;

        public InoutCycleDay(InoutCycleEnum cycle, int day, int repeatCycle) {
            this.cycle = cycle;
            this.day = day;
            // A repeatCycle of zero or less becomes 1, so next always moves forward and the loop
            // in getExpectDate ends.
            this.repeatCycle = Math.max(repeatCycle, 1);
        }

        /**
         * The first expect date, counted in whole cycles from the given date, that is not before
         * the day held in currentDateRef. currentDateRef then moves to the day after it, so the
         * next call finds the following expect date.
         */
        public Date getExpectDate(Date from, AtomicReference<Date> currentDateRef, Calendar calendar) {
            // Both dates are cut to midnight so the time of day cannot make a date on the same day
            // count as before current.
            Date current = startOfDay(currentDateRef.get(), calendar);
            Date expectDate = startOfDay(from, calendar);
            // When from is already on or after current, from is returned as it is, whatever its
            // day of month. Example: from 31 Jan, MONTH, day 31 and current 15 Mar in a leap year
            // give the steps 29 Feb and then 31 Mar.
            while (expectDate.before(current)) {
                expectDate = next(expectDate, calendar);
            }
            // The given calendar is overwritten at every step. It is left on the day after the
            // result, and it must not be shared between threads.
            calendar.setTime(expectDate);
            calendar.add(Calendar.DATE, 1);
            currentDateRef.set(calendar.getTime());
            return expectDate;
        }

        private Date next(Date date, Calendar calendar) {
            calendar.setTime(date);
            // One step covers repeatCycle cycles, so WEEK with repeatCycle 2 adds 14 days.
            calendar.add(cycle.calendarField, cycle.amount * repeatCycle);
            if (cycle.calendarField != Calendar.DATE) {
                // After month or year arithmetic the day is set back to day, capped at the month's
                // length. Day 31 gives 30 in April, and the next step returns to 31.
                calendar.set(Calendar.DATE, Math.min(day, calendar.getActualMaximum(Calendar.DATE)));
            }
            return calendar.getTime();
        }

        private static Date startOfDay(Date date, Calendar calendar) {
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
    }
}

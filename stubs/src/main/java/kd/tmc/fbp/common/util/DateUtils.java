// Replacement of the maker's framework: date helpers.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic and formatting.
 */
public class DateUtils {

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * @return the date the text gives in that pattern, or null when it does not parse
     */
    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * @return today at 00:00:00
     */
    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

    /**
     * @return now
     */
    public static Date getCurrentTime() {
        return new Date();
    }

    /**
     * @return the day of the date at 00:00:00.000 (start) or at 23:59:59.000 (end)
     */
    public static Date getDataFormat(Date date, boolean start) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, start ? 0 : 23);
        c.set(Calendar.MINUTE, start ? 0 : 59);
        c.set(Calendar.SECOND, start ? 0 : 59);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    /**
     * @return the date days before the given one
     */
    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    /**
     * @return the date days after the given one
     */
    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * @return the date months before the given one
     */
    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    /**
     * @return the date years after the given one
     */
    public static Date getNextYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /**
     * @return the first day of the date's month at 00:00:00
     */
    public static Date getFirstDayOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(getDataFormat(date, true));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date getFirstDayOfCurMonth() {
        return getFirstDayOfMonth(new Date());
    }

    /**
     * @return the last day of the date's month at 00:00:00
     */
    public static Date getLastDayOfMonth(Date date) {
        return getLastDay(add(getFirstDayOfMonth(date), Calendar.MONTH, 1), 1);
    }

    /**
     * @return the whole minutes from start to end
     */
    public static int getDiffMinute(Date start, Date end) {
        return (int) ((end.getTime() - start.getTime()) / 60000L);
    }

    public static int getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }
}

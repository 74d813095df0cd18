package kd.tmc.fpm.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formatting and parsing of dates.
 */
public class DateTimeUtil {

    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateTimeUtil() {
    }

    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat on each call because its instances are not thread safe.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The date with its time, as yyyy-MM-dd HH:mm:ss.
     */
    public static String format(Date date) {
        return format(date, DATE_TIME_PATTERN);
    }

    /**
     * The day of the date, as yyyy-MM-dd.
     */
    public static String formatDate(Date date) {
        return format(date, DATE_PATTERN);
    }

    /**
     * Whether the text starts with a valid yyyy-MM-dd date.
     */
    public static boolean isValidDateStr(String text) {
        // Parsing stops after the date, so trailing text after a valid date still counts as valid.
        try {
            parse(text);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * The date that the text gives as yyyy-MM-dd.
     */
    public static Date parseDate(String text) {
        try {
            return parse(text);
        } catch (ParseException e) {
            // Unchecked, with the rejected text as the message.
            throw new IllegalArgumentException(text, e);
        }
    }

    private static Date parse(String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        // Not lenient, so month 13 or day 32 fails instead of rolling over into the next month or
        // year.
        format.setLenient(false);
        return format.parse(text);
    }
}

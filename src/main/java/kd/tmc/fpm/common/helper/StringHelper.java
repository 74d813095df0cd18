package kd.tmc.fpm.common.helper;

import org.apache.commons.lang3.StringUtils;

/**
 * String conversions, splitting and truncation.
 */
public class StringHelper {

    private static final String DEFAULT_SEPARATOR = ",";
    private static final String THREE_POINT = "...";

    private StringHelper() {
    }

    /**
     * The text of the value; an empty string for null.
     */
    public static String getStringValue(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * The value trimmed when it is a string, else the value itself.
     */
    public static Object trimIfString(Object value) {
        return value instanceof String ? ((String) value).trim() : value;
    }

    /**
     * Splits the text at any of the separators (a comma when none is given), dropping empty
     * pieces; a blank text gives no piece.
     */
    public static String[] split(String text, String... separators) {
        if (StringUtils.isBlank(text)) {
            return new String[0];
        }
        // A null or empty separator list falls back to the comma.
        String[] seps = separators == null || separators.length == 0 ? new String[]{DEFAULT_SEPARATOR} : separators;
        String normalized = text;
        // Every other separator becomes the first one, so one split covers all of them.
        for (int i = 1; i < seps.length; i++) {
            normalized = normalized.replace(seps[i], seps[0]);
        }
        // Adjacent separators count as one, so "a;b,,c" with "," and ";" gives a, b and c.
        return StringUtils.splitByWholeSeparator(normalized, seps[0]);
    }

    /**
     * Cuts the text to at most maxLength characters; when break characters are given, the cut
     * moves back to the last of them found inside the limit.
     */
    public static String subString(String text, int maxLength, String... breakChars) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        String cut = text.substring(0, maxLength);
        if (breakChars != null) {
            // When no break character is given, the cut stays at exactly maxLength.
            int breakAt = -1;
            for (String breakChar : breakChars) {
                // The break is found only within the cut, so a break character past maxLength is
                // never used.
                breakAt = Math.max(breakAt, cut.lastIndexOf(breakChar));
            }
            // A break at index 0 is ignored rather than leaving an empty string; the break
            // character itself is dropped, so "ab,cd,ef" at 6 with "," gives "ab,cd".
            if (breakAt > 0) {
                cut = cut.substring(0, breakAt);
            }
        }
        return cut;
    }

    /**
     * Cuts the text to at most maxLength characters, ending the cut text with "...".
     */
    public static String subStringAppendThreePoint(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        // The dots count toward maxLength, so "abcdefg" at 5 gives "ab..."; when maxLength is
        // below 3, the result is just "..." and runs longer than maxLength.
        return text.substring(0, Math.max(0, maxLength - THREE_POINT.length())) + THREE_POINT;
    }
}

package kd.tmc.fpm.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Numeric comparisons over any {@link Number} by value (a null number counts as zero in
 * {@link #equalsZero(Number)}).
 */
public class NumberUtils {

    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    private NumberUtils() {
    }

    private static BigDecimal toBigDecimal(Number number) {
        if (number instanceof BigDecimal) {
            return (BigDecimal) number;
        }
        // Goes through toString, so a double 0.1 becomes 0.1 rather than its binary expansion; a
        // null number throws here.
        return new BigDecimal(number.toString());
    }

    private static int compare(Number a, Number b) {
        // compareTo ignores scale: 1.0 and 1.00 compare equal, unlike BigDecimal.equals.
        return toBigDecimal(a).compareTo(toBigDecimal(b));
    }

    public static boolean equals(Number a, Number b) {
        if (a == null || b == null) {
            // Both null are equal; exactly one null is unequal, not zero.
            return a == b;
        }
        return compare(a, b) == 0;
    }

    public static boolean notEquals(Number a, Number b) {
        return !equals(a, b);
    }

    public static boolean equalsZero(Number number) {
        // Only this check treats null as zero.
        return number == null || toBigDecimal(number).signum() == 0;
    }

    public static boolean greaterThan(Number a, Number b) {
        // Null on either side throws in the ordering checks.
        return compare(a, b) > 0;
    }

    public static boolean greaterEqualsThan(Number a, Number b) {
        return compare(a, b) >= 0;
    }

    public static boolean lessThan(Number a, Number b) {
        return compare(a, b) < 0;
    }

    public static boolean lessEqualsThan(Number a, Number b) {
        return compare(a, b) <= 0;
    }

    /**
     * Whether one of the two numbers is positive and the other negative.
     */
    public static boolean isOnePlusAndOneMinus(Number a, Number b) {
        if (a == null || b == null) {
            return false;
        }
        // The product of the signs is negative only for opposite signs; a zero gives 0, so a zero
        // never counts.
        return toBigDecimal(a).signum() * toBigDecimal(b).signum() < 0;
    }

    /**
     * The integer part of the amount (the fraction dropped toward zero).
     */
    public static BigDecimal getIntegerPart(BigDecimal amount) {
        // DOWN drops the fraction toward zero: -2.7 gives -2 and 2.7 gives 2.
        return amount.setScale(0, RoundingMode.DOWN);
    }

    /**
     * Whether the value is a number or a text that reads as one.
     */
    public static boolean isNumber(Object value) {
        if (value instanceof Number) {
            return true;
        }
        if (value == null) {
            return false;
        }
        try {
            // The text is trimmed, so " 12 " counts, and so does 1e3; "NaN" or "1,000" does not.
            new BigDecimal(value.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

/*
 * Guards for the funds-plan module. Each check throws a KDBizException carrying the caller's
 * message when it fails, and every check goes through isTrue.
 */
package kd.tmc.fpm.common.utils;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.exception.KDBizException;

/**
 * Assertions of the funds-plan module: each one throws a business exception with the given message
 * when its condition does not hold.
 */
public class FpmAssertUtil {

    private FpmAssertUtil() {
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new KDBizException(message);
        }
    }

    public static void isFalse(boolean expression, String message) {
        isTrue(!expression, message);
    }

    public static void isNotNull(Object object, String message) {
        isTrue(object != null, message);
    }

    /**
     * Null, empty and whitespace-only text all fail.
     */
    public static void isNotBlank(String text, String message) {
        isTrue(StringUtils.isNotBlank(text), message);
    }

    /**
     * A null collection fails the same way an empty one does, and the map overload below follows
     * the same rule.
     */
    public static void isNotEmpty(Collection<?> collection, String message) {
        isTrue(collection != null && !collection.isEmpty(), message);
    }

    public static void isNotEmpty(Map<?, ?> map, String message) {
        isTrue(map != null && !map.isEmpty(), message);
    }
}

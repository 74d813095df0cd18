// Replacement of the maker's framework: empty checks.
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Empty checks. Empty is: null, a blank text, an empty collection or map, an array holding nothing
 * but nulls, and a zero long or amount (an unset id or amount).
 */
public class EmptyUtil {

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            // an array of nulls (a lone null passed as varargs) holds no value either
            for (int i = 0; i < Array.getLength(value); i++) {
                if (Array.get(value, i) != null) {
                    return false;
                }
            }
            return true;
        }
        if (value instanceof Long) {
            return (Long) value == 0L;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        return false;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isNotBlank(CharSequence value) {
        return !isEmpty(value);
    }
}

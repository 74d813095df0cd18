// Stand-in for the host platform: text checks of the data layer.
package kd.bos.orm.util;

/**
 * Text checks.
 */
public class StringUtils {

    /**
     * @return whether the value is null or gives an empty text
     */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}

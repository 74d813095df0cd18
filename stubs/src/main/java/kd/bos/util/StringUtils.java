// Stand-in for the host platform: text checks.
package kd.bos.util;

/**
 * Text checks.
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}

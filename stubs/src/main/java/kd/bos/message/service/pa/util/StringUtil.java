// Stand-in for the host platform.
package kd.bos.message.service.pa.util;

/**
 * Text checks.
 */
public class StringUtil {

    /**
     * @return whether the text is null or has no characters
     */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}

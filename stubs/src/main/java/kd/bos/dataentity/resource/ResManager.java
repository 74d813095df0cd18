// Stand-in for the host platform: the multi-language resources.
package kd.bos.dataentity.resource;

/**
 * Gives the text of a resource; only the default language exists, so that is the given text.
 */
public class ResManager {

    /**
     * @return the default text, formatted with the arguments when there are any
     */
    public static String loadKDString(String text, String key, String app, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}

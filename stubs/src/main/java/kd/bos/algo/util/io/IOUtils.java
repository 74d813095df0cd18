// Stand-in for the host platform: closing resources.
package kd.bos.algo.util.io;

/**
 * Closes resources, ignoring failures and nulls.
 */
public class IOUtils {

    public static void closeAllQuietly(AutoCloseable... resources) {
        for (AutoCloseable resource : resources) {
            if (resource != null) {
                try {
                    resource.close();
                } catch (Exception ignored) {
                    // closing quietly: a failure to close is of no concern to the caller
                }
            }
        }
    }
}

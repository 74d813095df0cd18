// Stand-in for the host platform.
package kd.bos.ext.fi.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of the finance data-check run and the results its checks save.
 */
public class FIDataCheckUtil {

    private static volatile boolean stop;

    private static final List<Map<String, Object>> RESULTS = new ArrayList<>();

    /**
     * @return whether the data-check run has been stopped
     */
    public static boolean isStop() {
        return stop;
    }

    public static void setStop(boolean stop) {
        FIDataCheckUtil.stop = stop;
    }

    /**
     * Saves the result of one check.
     */
    public static synchronized void saveResult(String taskName, String appId, boolean success, String message,
                                               String className) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("taskName", taskName);
        result.put("appId", appId);
        result.put("success", success);
        result.put("message", message);
        result.put("className", className);
        result.put("time", new Date());
        RESULTS.add(result);
    }

    /**
     * @return the saved results, oldest first
     */
    public static synchronized List<Map<String, Object>> getResults() {
        return new ArrayList<>(RESULTS);
    }
}

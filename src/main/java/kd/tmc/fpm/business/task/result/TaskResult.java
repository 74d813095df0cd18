/*
 * Collects a task's outcome: a success flag, an ordered set of error messages and free-form result
 * values, which getCustomData merges into one map for feedback.
 */
package kd.tmc.fpm.business.task.result;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TaskResult implements Serializable {

    private boolean success = true;
    /**
     * LinkedHashSet drops duplicate messages and keeps the order in which they were first added.
     */
    private final Set<String> errorMessages = new LinkedHashSet<>(16);
    private final Map<String, Object> resultInfo = new HashMap<>(16);

    /**
     * Any added message marks the result as failed; setSuccess can still override the flag later.
     */
    public void addErrorMessage(String message) {
        this.errorMessages.add(message);
        this.success = false;
    }

    public void addResultInfo(String key, Object value) {
        resultInfo.put(key, value);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return getErrorMessage("\r\n");
    }

    public String getErrorMessage(String delimiter) {
        return String.join(delimiter == null ? ";" : delimiter, errorMessages);
    }

    public boolean getBooleanResultInfo(String key) {
        return (boolean) resultInfo.getOrDefault(key, Boolean.FALSE);
    }

    public <T> T getResultInfo(String key, Class<T> clazz) {
        return (T) resultInfo.get(key);
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<String, Object> getCustomData() {
        // success and errorMessage are put last, so they replace any result values stored under
        // those keys.
        Map<String, Object> map = new HashMap<>(resultInfo);
        map.put("success", success);
        map.put("errorMessage", getErrorMessage());
        return map;
    }
}

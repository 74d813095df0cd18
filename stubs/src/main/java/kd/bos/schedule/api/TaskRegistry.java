// Stand-in for the host platform.
package kd.bos.schedule.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The scheduler's record of task runs, by task id.
 */
public final class TaskRegistry {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    private TaskRegistry() {
    }

    public static void put(TaskInfo task) {
        TASKS.put(task.getId(), task);
    }

    /**
     * @return the run of that id, or null when the scheduler has none
     */
    public static TaskInfo get(String taskId) {
        return TASKS.get(taskId);
    }
}

package kd.tmc.fpm.common.constant;

/**
 * Constants shared across the module.
 */
public class GenericConstant {

    /**
     * Object id and group id of the task that cleans old task records.
     */
    public static final long CLEAN_TASK_ID = 0L;

    /**
     * The number of task records from which on a clean task is added.
     */
    public static final long CLEAN_TASK_LIMIT = 100000L;
}

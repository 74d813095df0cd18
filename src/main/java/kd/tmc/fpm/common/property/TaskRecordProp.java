package kd.tmc.fpm.common.property;

/**
 * Field keys of the task record (fpm_taskrecord).
 */
public class TaskRecordProp {

    /**
     * The fields a task record is built from.
     */
    public static final String SELECT_PROP = String.join(",",
            "id", "name", "tasknum", "tasktype", "status", "taskinfo", "errormsg_tag", "groupid", "createtime",
            "objectid", "objectentitynumber", "retry");
}

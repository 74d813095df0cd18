/*
 * Describes one task record: its type, the object it acts on, its group, number, status, retry
 * count, error message and a JSON string of parameters. The builder fills the identifying fields.
 * Retry, errorMsg and ignore are left out of the builder and change only through setters or
 * addRetry once the object exists. getTaskParams turns the stored JSON text into a map anew on
 * each call.
 */
package kd.tmc.fpm.business.domain.model.task;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * A queued task of the local sequential task queue: what to run, on which object, and its state.
 */
public class TaskRecord implements Serializable {
    private Date createTime;
    private String errorMsg;
    private String groupId;
    private Long id;
    private String name;
    private String objectEntityNumber;
    private Long objectId;
    /**
     * Starts at 0 in every record the builder makes and rises only through addRetry or setRetry.
     */
    private int retry;
    private String status;
    private String taskInfo;
    private int taskNum;
    private String taskType;
    private boolean ignore;

    /**
     * The parameters of the task, read from its task info JSON.
     */
    public Map<String, Object> getTaskParams() {
        // Only null and the empty string are caught here, giving a new empty mutable map instead
        // of null, so callers can iterate the result without a null check.
        if (taskInfo == null || taskInfo.isEmpty()) {
            return new HashMap<>();
        }
        // Parses on every call, so each call returns a separate map, and changes to that map are
        // not written back to taskInfo; malformed text makes the parse fail with an exception.
        return JSON.parseObject(taskInfo);
    }

    /**
     * Adds one with no limit and no synchronization; no maximum retry count is checked in this
     * class.
     */
    public void addRetry() {
        this.retry++;
    }

    public static TaskRecordBuilder builder() {
        return new TaskRecordBuilder();
    }

    /**
     * Covers ten of the record's thirteen fields; in build() the other three keep their defaults,
     * so retry is 0, errorMsg is null and ignore is false.
     */
    public static class TaskRecordBuilder {
        private Long id;
        private String taskType;
        private Long objectId;
        private String name;
        private int taskNum;
        private Date createTime;
        private String groupId;
        private String objectEntityNumber;
        private String status;
        private String taskInfo;

        public TaskRecordBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public TaskRecordBuilder taskType(String taskType) {
            this.taskType = taskType;
            return this;
        }

        public TaskRecordBuilder objectId(Long objectId) {
            this.objectId = objectId;
            return this;
        }

        public TaskRecordBuilder name(String name) {
            this.name = name;
            return this;
        }

        public TaskRecordBuilder taskNum(int taskNum) {
            this.taskNum = taskNum;
            return this;
        }

        public TaskRecordBuilder createTime(Date createTime) {
            this.createTime = createTime;
            return this;
        }

        public TaskRecordBuilder groupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public TaskRecordBuilder objectEntityNumber(String objectEntityNumber) {
            this.objectEntityNumber = objectEntityNumber;
            return this;
        }

        public TaskRecordBuilder status(String status) {
            this.status = status;
            return this;
        }

        public TaskRecordBuilder taskInfo(String taskInfo) {
            this.taskInfo = taskInfo;
            return this;
        }

        /**
         * Makes a new TaskRecord on each call; createTime is assigned by reference, so mutating
         * that Date afterwards changes every record built with it.
         */
        public TaskRecord build() {
            TaskRecord result = new TaskRecord();
            result.id = id;
            result.taskType = taskType;
            result.objectId = objectId;
            result.name = name;
            result.taskNum = taskNum;
            result.createTime = createTime;
            result.groupId = groupId;
            result.objectEntityNumber = objectEntityNumber;
            result.status = status;
            result.taskInfo = taskInfo;
            return result;
        }
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObjectEntityNumber() {
        return objectEntityNumber;
    }

    public void setObjectEntityNumber(String objectEntityNumber) {
        this.objectEntityNumber = objectEntityNumber;
    }

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public int getRetry() {
        return retry;
    }

    /**
     * Replaces the count outright; for example, after three addRetry calls, setRetry(0) brings it
     * back to 0.
     */
    public void setRetry(int retry) {
        this.retry = retry;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(String taskInfo) {
        this.taskInfo = taskInfo;
    }

    public int getTaskNum() {
        return taskNum;
    }

    public void setTaskNum(int taskNum) {
        this.taskNum = taskNum;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }
}

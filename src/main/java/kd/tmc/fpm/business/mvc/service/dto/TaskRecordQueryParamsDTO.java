/*
 * Holds the filters for a queued task query: group id, task id, type, one status or a list of
 * statuses, retry count, a creation time window, an order-by string and a result size limit. All
 * fields are mutable and unchecked.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;

/**
 * What queued tasks are queried with.
 */
public class TaskRecordQueryParamsDTO implements Serializable {
    private String groupId;
    /**
     * A primitive int, so it reads 0 when never set, and a caller cannot tell that from an
     * explicit 0.
     */
    private int maxSize;
    private String orderBy;
    /**
     * An Integer, so unlike maxSize it stays null when never set.
     */
    private Integer retry;
    /**
     * A single status and a status list are both held; nothing here stops both from being set at
     * once.
     */
    private TaskStatus status;
    private Long taskId;
    private List<TaskStatus> taskStatusList;
    private TaskType taskType;
    private Date createEndTime;
    private Date createStartTime;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public Integer getRetry() {
        return retry;
    }

    public void setRetry(Integer retry) {
        this.retry = retry;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public List<TaskStatus> getTaskStatusList() {
        return taskStatusList;
    }

    public void setTaskStatusList(List<TaskStatus> taskStatusList) {
        this.taskStatusList = taskStatusList;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    public void setCreateEndTime(Date createEndTime) {
        this.createEndTime = createEndTime;
    }

    public void setCreateStartTime(Date createStartTime) {
        this.createStartTime = createStartTime;
    }
}

/*
 * Declares storage access for task records. Records can be loaded by id, by a list of ids, by
 * system, task type, status, business type, count and component filters, or by a query object. The
 * interface can check whether matching tasks exist or whether a start for a target and service
 * repeats. Tasks can be saved, updated or deleted singly or in batches.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.service.dto.TaskRecordQueryParamsDTO;

/**
 * description: 记录仓储
 *
 */
public interface ITaskRecordRepository{
    TaskRecord loadSingleById(Long taskId);

    List<TaskRecord> loadTaskByParam(Long systemId, String taskType, String status, String bizType, Integer count, String componentId);

    boolean existByParam(Long systemId, String taskType, String status, String bizType);

    void saveTask(TaskRecord task);

    void updateTask(TaskRecord record);

    void batchUpdateTask(List<TaskRecord> proceedingTasks);

    void batchDeleteTaskByIds(List<Long> longStream);

    List<TaskRecord> load(List<Long> taskRecordIds);

    /**
     * 判断任务是否重复发起
     *
     * @param targetId 数据目标id
     * @param service  服务名称
     * @return true 重复发起
     */
    boolean isRepeat(Long targetId, String service);

    /**
     * 支持任务执行失败 记录的获取
     *
     * @param queryParams 查询参数
     * @return taskRecord
     */
    List<TaskRecord> loadTaskByParamsCompatible(TaskRecordQueryParamsDTO queryParams);

}

/*
 * Declares the write operations on task records: save one, update one or many, delete by id list,
 * and save one unless it is judged a repeat.
 */
package kd.tmc.fpm.business.mvc.service.seqtask;

import java.util.List;

import kd.tmc.fpm.business.domain.model.task.TaskRecord;

public interface TaskHandleService {
    void saveTask(TaskRecord taskRecord);
    void updateTask(TaskRecord taskRecord);
    void batchUpdateTask(List<TaskRecord> taskRecordList);
    void batchDeleteTaskByIds(List<Long> taskIds);
    void saveTaskIfNotRepeat(TaskRecord taskRecord);
}

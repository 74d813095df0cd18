/*
 * Declares the read operations on task records: one by id, several by id list, by query parameters
 * in two variants, and a check whether a handling task exists for a business id and task type.
 */
package kd.tmc.fpm.business.mvc.service.seqtask;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.service.dto.TaskRecordQueryParamsDTO;

public interface TaskRecordQueryService {
    TaskRecord loadSingleById(Long id);
    boolean existHandlingTask(String businessId, TaskType taskType);

    List<TaskRecord> loadTaskByParams(TaskRecordQueryParamsDTO paramsDTO);

    List<TaskRecord> load(List<Long> taskIdList);

    List<TaskRecord> loadTaskByParamsCompatible(TaskRecordQueryParamsDTO paramsDTO);
}

/*
 * Provides read access to task records through the task record repository. Enum filters such as
 * status and task type are turned into their names before being passed on. loadSingleById,
 * existHandlingTask and loadTaskByParams assert their inputs, while load and
 * loadTaskByParamsCompatible pass their arguments straight through.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.repository.ITaskRecordRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TaskRecordRepository;
import kd.tmc.fpm.business.mvc.service.dto.TaskRecordQueryParamsDTO;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskRecordQueryService;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class TaskRecordQueryServiceImpl implements TaskRecordQueryService {

    private ITaskRecordRepository taskRecordRepository = new TaskRecordRepository();

    @Override
    public TaskRecord loadSingleById(Long taskId) {
        FpmAssertUtil.isNotNull(taskId, "taskId is null");

        return taskRecordRepository.loadSingleById(taskId);
    }

    @Override
    public boolean existHandlingTask(String groupId, TaskType type) {
        FpmAssertUtil.isNotNull(type, "type is null");

        // The first argument is null and the status is fixed to HANDLING. The result is the
        // repository's answer for this type and group, and groupId is not checked, so it may be
        // null.
        return taskRecordRepository.existByParam(null, TaskStatus.HANDLING.name(), type.name(), groupId);
    }

    @Override
    public List<TaskRecord> loadTaskByParams(TaskRecordQueryParamsDTO queryParamsDTO) {
        FpmAssertUtil.isNotNull(queryParamsDTO, "query param is null");
        // A null status or task type becomes a null string. The repository receives it as is,
        // together with the id, group, size limit and ordering from the DTO.
        String status = Objects.isNull(queryParamsDTO.getStatus())? null : queryParamsDTO.getStatus().name();
        String taskType = Objects.isNull(queryParamsDTO.getTaskType()) ? null : queryParamsDTO.getTaskType().name();
        return taskRecordRepository.loadTaskByParam(queryParamsDTO.getTaskId(),status,
                taskType,
                queryParamsDTO.getGroupId(),queryParamsDTO.getMaxSize(),queryParamsDTO.getOrderBy());
    }

    @Override
    public List<TaskRecord> load(List<Long> taskIds) {
        // No check is made on the id list before it reaches the repository.
        return taskRecordRepository.load(taskIds);
    }

    @Override
    public List<TaskRecord> loadTaskByParamsCompatible(TaskRecordQueryParamsDTO queryParamsDTO) {
        // The DTO is handed to the repository unchanged, without the null assert or enum
        // conversion done in loadTaskByParams.
        return taskRecordRepository.loadTaskByParamsCompatible(queryParamsDTO);
    }
}

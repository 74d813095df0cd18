/*
 * Validates task records and passes writes on to TaskRecordRepository: save, update, batch update,
 * batch delete, and a save that skips records whose object is already queued. Each method asserts
 * its inputs first, so bad input fails before the repository is touched.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.repository.impl.TaskRecordRepository;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class TaskHandleServiceImpl implements TaskHandleService {

    private TaskRecordRepository taskRecordRepository = new TaskRecordRepository();


    @Override
    public void saveTask(TaskRecord task) {
        FpmAssertUtil.isNotNull(task, "task is null");
        FpmAssertUtil.isNotNull(task.getTaskType(), "task type is null");
        // An empty name is filled with the display text of the TaskType whose name matches the
        // record's type string. If no type matches, the name becomes "".
        if (StringUtils.isEmpty(task.getName())) {
            TaskType taskType = TaskType.getByName(task.getTaskType());
            task.setName(Objects.nonNull(taskType) ? taskType.getText() : "");
        }
        taskRecordRepository.saveTask(task);
    }

    @Override
    public void updateTask(TaskRecord task) {
        FpmAssertUtil.isNotNull(task, "task is null");
        // An update needs both the id and the type; a record missing either is rejected.
        FpmAssertUtil.isNotNull(task.getId(), "task id is null");
        FpmAssertUtil.isNotNull(task.getTaskType(), "task type is null");

        taskRecordRepository.updateTask(task);
    }

    @Override
    public void batchUpdateTask(List<TaskRecord> recordList) {
        // An empty list is rejected instead of being treated as a no-op.
        FpmAssertUtil.isNotEmpty(recordList, "recordList is empty");

        taskRecordRepository.batchUpdateTask(recordList);
    }

    @Override
    public void batchDeleteTaskByIds(List<Long> taskIdList) {
        FpmAssertUtil.isNotEmpty(taskIdList, "taskIdList is empty");

        taskRecordRepository.batchDeleteTaskByIds(taskIdList);
    }

    @Override
    public void saveTaskIfNotRepeat(TaskRecord taskRecord) {
        // Only the object id is required here. This path neither checks the task type nor fills in
        // a default name, unlike saveTask.
        Long objectId = taskRecord.getObjectId();
        if (EmptyUtil.isEmpty(objectId)) {
            throw new KDBizException("objectId is empty");
        }
        // A record whose object id and entity number are already present in the repository is
        // dropped silently, with no error.
        if (taskRecordRepository.isRepeat(taskRecord.getObjectId(), taskRecord.getObjectEntityNumber())) {
            return;
        }
        taskRecordRepository.saveTask(taskRecord);
    }
}

/*
 * A processor handles one task record and reports its task type; its lifecycle listeners default
 * to an immutable empty list, so implementers without listeners need not override that method.
 */
package kd.tmc.fpm.business.mvc.service.seqtask;

import java.util.Collections;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;

public interface TaskProcessService {
    void doProcess(TaskRecord taskRecord);
    TaskType getTaskType();
    default List<TaskProcessServiceLifeCycleListener> getTaskProcessServiceListeners() {
        return Collections.emptyList();
    }
}

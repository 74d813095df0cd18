/*
 * Hooks called around task processing: the single-record initialize wraps the record in a list and
 * delegates to the list form, and done does nothing unless overridden.
 */
package kd.tmc.fpm.business.mvc.service.seqtask;

import java.util.List;

import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.utils.ListHelper;

public interface TaskProcessServiceLifeCycleListener {
    default void initialize(TaskRecord taskRecord) {
        initialize(ListHelper.asList(taskRecord));
    }

    void initialize(List<TaskRecord> taskRecordList);
    default void done() {

    }

}

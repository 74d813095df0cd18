/*
 * Defines how a lock strategy is obtained for task records; the single-record method wraps the
 * record in a one-element list and delegates to the list method.
 */
package kd.tmc.fpm.business.opservice.report.mutex;

import java.util.Collections;
import java.util.List;

import kd.tmc.fpm.business.domain.model.task.TaskRecord;

public interface ILockStrategyFactory {
    /**
     * Lets callers with one record reuse the list-based implementation without building a list
     * themselves.
     */
    default ILockStrategy getLockStrategy(TaskRecord taskRecord) {
        return getLockStrategy(Collections.singletonList(taskRecord));
    }

    ILockStrategy getLockStrategy(List<TaskRecord> taskRecordList);
}

/*
 * Lock strategy that never locks: tryLock always succeeds, lock and unLock do nothing, and as its
 * own factory it returns itself for any task list.
 */
package kd.tmc.fpm.business.opservice.report.mutex;

import java.util.List;

import kd.tmc.fpm.business.domain.model.task.TaskRecord;

public class NoLockStrategy implements ILockStrategy, ILockStrategyFactory {

    @Override
    public boolean tryLock() {
        return true;
    }

    @Override
    public void lock() {

    }

    @Override
    public void unLock() {

    }

    @Override
    public ILockStrategy getLockStrategy(List<TaskRecord> taskRecordList) {
        return this;
    }
}

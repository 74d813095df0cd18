/*
 * Runs queued task records, handing each to the process service that TaskSequentFactory returns
 * for its task type. process raises each record's run count. It then either lets executeIfNeedLock
 * run the record under a lock strategy or runs it directly. In both paths the type's lifecycle
 * listeners are initialized before the work and told done after it, and the business work shares a
 * new transaction with the DONE status update. A failure is written back as FAILED, with the stack
 * trace, in a separate new transaction. Records are handled one at a time, so a failed record does
 * not stop the ones after it.
 */
package kd.tmc.fpm.business.opservice.taskrecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.dataproc.exception.UpdateException;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.helper.ExceptionMessageHelper;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessServiceLifeCycleListener;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskRecordQueryService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskSequentFactory;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskHandleServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskRecordQueryServiceImpl;
import kd.tmc.fpm.business.opservice.report.mutex.ILockStrategy;
import kd.tmc.fpm.business.opservice.report.mutex.ILockStrategyFactory;
import kd.tmc.fpm.business.opservice.report.mutex.LockStrategyFactoryFactory;
import kd.tmc.fpm.business.opservice.report.mutex.NoLockStrategy;

/**
 * 执行task任务
 */
public class TaskRecordExecuteService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(TaskRecordExecuteService.class);
    private final static IDataSaveService dataSaveService = new DataSaveServiceImpl();
    /**
     * Shared by every instance of this operation; load turns the selected ids into TaskRecord
     * domain objects.
     */
    private final static TaskRecordQueryService taskRecordQueryService = new TaskRecordQueryServiceImpl();
    private final static TaskHandleService handleService = new TaskHandleServiceImpl();

    /**
     * Adds tasktype to the fields loaded for the selected rows, on top of the base selector.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("tasktype");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Only the ids of the selected rows are used here; the records themselves, with task type
        // and status, are reloaded through the query service.
        List<Long> taskRecordIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        List<TaskRecord> taskRecordList = taskRecordQueryService.load(taskRecordIds);
        for (TaskRecord taskRecord : taskRecordList) {
            // add task number
            taskRecord.setTaskNum(taskRecord.getTaskNum() + 1);
            try {
                // True means the lock path has already run, failed or recorded this record, so the
                // direct path below is skipped; false comes back only for a NoLockStrategy.
                if (executeIfNeedLock(taskRecord)) {
                    continue;
                }
                TaskProcessService taskProcessService = TaskSequentFactory.getService(taskRecord.getTaskType());
                List<TaskProcessServiceLifeCycleListener> taskProcessServiceListeners = taskProcessService.getTaskProcessServiceListeners();
                try {
                    // Listeners are initialized before the transaction opens, and the finally
                    // block tells them done even when doProcess or the status update throws.
                    taskProcessServiceListeners.forEach(taskProcessServiceLifeCycleListener -> taskProcessServiceLifeCycleListener.initialize(taskRecord));
                    // The business work and the DONE status update run in one new transaction,
                    // separate from any caller transaction, so each record is committed on its
                    // own.
                    try (TXHandle ignore = TX.requiresNew()) {
                        taskProcessService.doProcess(taskRecord);
                        taskRecord.setStatus(TaskStatus.DONE.name());
                        updateTaskRecordStatus(Collections.singletonList(taskRecord), TaskStatus.DONE);
                    }
                } finally {
                    taskProcessServiceListeners.forEach(TaskProcessServiceLifeCycleListener::done);
                }
            } catch (Exception e) {
                // An exception from the direct path, or one that escapes the lock path, marks the
                // record FAILED and keeps the full stack trace as its error message; that write
                // uses its own new transaction.
                taskRecord.setStatus(TaskStatus.FAILED.name());
                taskRecord.setErrorMsg(ExceptionMessageHelper.getStackTraceMessage(e));
                try (TXHandle ignore = TX.requiresNew()) {
                    handleService.updateTask(taskRecord);
                }
            }
        }
    }


    /**
     * Writes status, current task count and modification time for each record keyed by fid,
     * binding the parameters in placeholder order; for example, a record with id 5 and task count
     * 2 set to DONE binds DONE, 2, now, 5.
     */
    private void updateTaskRecordStatus(List<TaskRecord> taskRecords, TaskStatus status) {
        dataSaveService.updateAndCheckResult(() -> "update t_fpm_task_record set fstatus=?,ftasknum=?,fmodifytime=? where fid=?",
                taskRecords, (t,d) -> {
                    d.add(status.name());
                    d.add(t.getTaskNum());
                    d.add(new Date());
                    d.add(t.getId());
                });
    }

    /**
     * Returns false only when the record's lock strategy is a NoLockStrategy, which leaves the
     * caller to run it; it returns true when the task ran, failed, missed the lock or hit an
     * UpdateException.
     */
    private boolean executeIfNeedLock(TaskRecord taskRecord) {
        ILockStrategyFactory lockStrategyFactory = LockStrategyFactoryFactory.getLockStrategyFactory(taskRecord);
        ILockStrategy lockStrategy = lockStrategyFactory.getLockStrategy(taskRecord);
        if (lockStrategy instanceof NoLockStrategy) {
            return false;
        }
        try {
            if (lockStrategy.tryLock()) {
                // Once the lock is held, the record is moved to HANDLING before any business work
                // starts.
                updateTaskRecordRunning(taskRecord);
                TaskProcessService taskProcessService = TaskSequentFactory.getService(taskRecord.getTaskType());
                List<TaskProcessServiceLifeCycleListener> taskProcessServiceLifeCycleListeners = taskProcessService.getTaskProcessServiceListeners();
                try {
                    taskProcessServiceLifeCycleListeners.forEach(taskProcessServiceLifeCycleListener -> taskProcessServiceLifeCycleListener.initialize(taskRecord));
                    try (TXHandle ignored = TX.requiresNew()) {
                        logger.info("当前正在执行任务ID：{}, 任务类型:{}", taskRecord.getId(), taskRecord.getTaskType());
                        // 被忽略的任务不执行业务处理，仅更新为完成状态
                        if (!taskRecord.isIgnore()) {
                            taskProcessService.doProcess(taskRecord);
                        }
                        // Ignored records still reach this DONE update, carrying their raised task
                        // count.
                        updateTaskRecordStatus(Collections.singletonList(taskRecord), TaskStatus.DONE);
                        logger.info("当前任务ID：{}，已执行成功", taskRecord.getId());
                    } catch (Exception e) {
                        // Failures of the work or of the DONE update are handled here rather than
                        // in process: the record becomes FAILED with the stack trace, and that is
                        // saved in a new transaction.
                        logger.error("当前任务ID：{}，执行失败，失败原因：{}", taskRecord.getId(), e.getMessage(), e);
                        taskRecord.setStatus(TaskStatus.FAILED.name());
                        taskRecord.setErrorMsg(ExceptionMessageHelper.getStackTraceMessage(e));
                        try (TXHandle ignored = TX.requiresNew()) {
                            handleService.updateTask(taskRecord);
                        }
                    }
                } finally {
                    taskProcessServiceLifeCycleListeners.forEach(TaskProcessServiceLifeCycleListener::done);
                }
            } else {
                // Missing the lock fails the record straight away, with a localized message asking
                // the user to try again later, instead of waiting for the lock.
                taskRecord.setStatus(TaskStatus.FAILED.name());
                taskRecord.setStatus(TaskStatus.FAILED.name());
                String message = ResManager.loadKDString("获取锁失败，请稍后再试。", "TaskRecordExecuteService_0", "tmc-fpm-business");
                taskRecord.setErrorMsg(message);
                try (TXHandle ignored = TX.requiresNew()) {
                    handleService.updateTask(taskRecord);
                }
            }
        } catch (UpdateException ue) {
            // An UpdateException escaping any step above is only logged; the record counts as
            // handled, and process moves on to the next one.
            logger.error(ue.getMessage(), ue);
            return true;
        } finally {
            // unLock runs on every exit from the block, including when tryLock returned false.
            lockStrategy.unLock();
        }
        return true;
    }

    private void updateTaskRecordRunning(TaskRecord taskRecord) {
        try (TXHandle ignore = TX.requiresNew()) {
            String traceId = RequestContext.get().getTraceId();
            // Sets HANDLING, the current request's trace id, the record id as the executing task
            // id, and the modification time. The where clause matches only while the stored status
            // still equals the record's in-memory status, so a record whose status has already
            // changed is not matched.
            dataSaveService.updateAndCheckResult(() -> "update t_fpm_task_record set fstatus=?,factexecutetraceid=?,fexecutetaskid=?,fmodifytime=? where fid=? and fstatus=?",
                    Collections.singletonList(taskRecord), (t, d) -> {
                        d.add(TaskStatus.HANDLING.name());
                        d.add(traceId);
                        d.add(t.getId());
                        d.add(new Date());
                        d.add(t.getId());
                        d.add(t.getStatus());
                    });
        }
    }
}

/*
 * Chooses a lock strategy factory from a task record's type. Report-plan audit and un-audit tasks
 * get ReportPlanLockStrategyFactory; change, approved-record-update and clean tasks share a
 * distributed lock per task group. Report-prepare tasks lock per group and report type, and any
 * other type gets NoLockStrategy.
 */
package kd.tmc.fpm.business.opservice.report.mutex;

import java.util.Map;
import java.util.Objects;

import kd.bos.entity.cache.CacheKeyUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.common.helper.StringHelper;

public class LockStrategyFactoryFactory {

    public static ILockStrategyFactory getLockStrategyFactory(TaskRecord taskRecord) {
        TaskType taskType = TaskType.getByName(taskRecord.getTaskType());
        // An unknown type name fails here instead of falling through to the default branch.
        if (Objects.isNull(taskType))
            throw new UnsupportedOperationException("taskType is null");
        switch (taskType) {
            case REPORT_PLAN_AUDIT:
            case REPORT_PLAN_UN_AUDIT:
                return new ReportPlanLockStrategyFactory();
            case REPORT_PLAN_CHANGE_TASK:
            case UN_COMPLETE_APPROVED_RECORD_UPDATE_TASK:
            case TASK_CLEAN: {
                // Tasks of these three types in the same group share one lock name, so they
                // exclude one another.
                String dLockName = String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), "fpm_taskrecord", taskRecord.getGroupId());
                return new GeneralDLockStrategy(dLockName);
            }
            case REPORT_PREPARE:
            {
                Map<String, Object> taskParams = taskRecord.getTaskParams();
                String reportTypeId = StringHelper.getStringValue(taskParams.get("reportTypeId"));
                // Without a report type id there is nothing to lock on, so the task runs without a
                // lock.
                if (EmptyUtil.isEmpty(reportTypeId))
                    return new NoLockStrategy();
                // Adding the report type id lets prepare tasks of one group run in parallel when
                // their report types differ.
                String reportPrepareLockName = String.format("%s.%s.%s.%s", CacheKeyUtil.getAcctId(), "fpm_taskrecord", taskRecord.getGroupId(), reportTypeId);
                return new GeneralDLockStrategy(reportPrepareLockName);
            }
            default:
                return new NoLockStrategy();
        }
    }
}

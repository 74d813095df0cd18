/*
 * Resolves the processor for a task type from a static registry that is filled once, when the
 * class loads, with five type-to-processor entries. Each lookup returns the same shared instance
 * for its type, so any field a processor keeps is seen by every caller. The string overload
 * converts the name through TaskType.getByName and passes the result to the enum overload. That
 * overload rejects both a null type and a type with no registered processor through FpmAssertUtil.
 */
package kd.tmc.fpm.business.mvc.service.seqtask;

import java.util.HashMap;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.ReportPlanAuditTaskProcessServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.ReportPlanChangeSumTaskProcessServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.ReportPlanUnAuditTaskProcessServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskCleanTaskProcessServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.UnCompleteApprovedRecordUpdateTaskProcessServiceImpl;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class TaskSequentFactory {
    /**
     * An initial capacity of 8 holds the five entries without resizing.
     */
    private static Map<TaskType, TaskProcessService> processServiceMap = new HashMap<>(8);
    static {
        processServiceMap.put(TaskType.REPORT_PLAN_CHANGE_TASK, new ReportPlanChangeSumTaskProcessServiceImpl());
        // 未完成任务更新业务单据
        processServiceMap.put(TaskType.UN_COMPLETE_APPROVED_RECORD_UPDATE_TASK, new UnCompleteApprovedRecordUpdateTaskProcessServiceImpl());
        // report plan audit
        processServiceMap.put(TaskType.REPORT_PLAN_AUDIT, new ReportPlanAuditTaskProcessServiceImpl());
        // report plan unaudit
        processServiceMap.put(TaskType.REPORT_PLAN_UN_AUDIT, new ReportPlanUnAuditTaskProcessServiceImpl());
        // 执行异步任务的清理
        processServiceMap.put(TaskType.TASK_CLEAN, new TaskCleanTaskProcessServiceImpl());
    }

    public static TaskProcessService getService(String taskType) {
        TaskType type = TaskType.getByName(taskType);
        return getService(type);
    }

    public static TaskProcessService getService(TaskType type) {
        // Fails for a null type, including a null that comes back from the name lookup.
        FpmAssertUtil.isNotNull(type, "task type is null");
        TaskProcessService taskProcessService = processServiceMap.get(type);
        // Fails for any type without an entry, such as a type not among the five put in the static
        // block.
        FpmAssertUtil.isNotNull(taskProcessService, "task process service is null");
        return taskProcessService;
    }
}

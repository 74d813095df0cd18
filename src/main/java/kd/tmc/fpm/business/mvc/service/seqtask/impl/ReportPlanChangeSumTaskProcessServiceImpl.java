/*
 * Processes a plan-change task. It reads planChangeId and systemId from the record's taskInfo JSON
 * and audits the plan change, then records DONE or FAILED on the task record. It then recalculates
 * begin and end subject real amounts for the report ids that the audit returns. Both ids are read
 * through toString, so either a number or a numeric string is accepted.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateAsyncService;
import kd.tmc.fpm.business.mvc.service.calculate.impl.ReportCalculateAsyncServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeBizServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessService;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class ReportPlanChangeSumTaskProcessServiceImpl implements TaskProcessService {
    private IPlanChangeBizService planChangeBizService = new PlanChangeBizServiceImpl();
    private IDimensionRepository dimensionRepository = new DimensionRepository();

    private ReportCalculateAsyncService calculateAsyncService = new ReportCalculateAsyncServiceImpl();

    @Override
    public void doProcess(TaskRecord taskRecord) {
        String taskInfo = taskRecord.getTaskInfo();
        Map<String, Object> params = SerializationUtils.fromJsonString(taskInfo, HashMap.class);
        Object planChangeId = params.get("planChangeId");
        Object systemId = params.get("systemId");

        FpmAssertUtil.isNotNull(planChangeId, "plan change id is null");
        FpmAssertUtil.isNotNull(systemId, "systemId id is null");

        FpmOperateResult<Set<Long>> auditResult = planChangeBizService.audit(Long.parseLong(planChangeId.toString()));
        // A failed audit only sets the status; the method goes on to load the system and read the
        // result data.
        if (!auditResult.isSuccess()) {
            taskRecord.setStatus(TaskStatus.FAILED.name());
        } else {
            taskRecord.setStatus(TaskStatus.DONE.name());
        }
        // The system is loaded before the empty check, so it is loaded even when nothing is
        // recalculated.
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(Long.parseLong(systemId.toString()));
        Set<Long> reportIds = auditResult.getData();
        // With no report ids in the result, the method returns before any recalculation.
        if (CollectionUtils.isEmpty(reportIds)) {
            return;
        }
        calculateAsyncService.updateBeginEndSubjectRealAmount(planChangeId.toString(), reportIds, null, fundPlanSystem);
    }

    /**
     * Matches the key this processor is registered under in TaskSequentFactory.
     */
    @Override
    public TaskType getTaskType() {
        return TaskType.REPORT_PLAN_CHANGE_TASK;
    }
}

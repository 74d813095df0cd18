/*
 * Updates the approved-amount record of a sum plan as a queued task. doProcess reads the sum plan
 * record id and the plan system id from the task's JSON and loads the system, the sum plan record
 * and its approved amount record. It then attaches the record's first original report as its only
 * sum plan report. Finally it passes the report data ids from the approved amounts to the
 * evaluate-amount service. The outcome is written as DONE or FAILED on the task record itself,
 * through updateTaskStatus, and not thrown.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.IEvaluateAmtBizService;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.impl.EvaluateAmtBizServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * @Description： 汇总方案更新已审核记录
 */
public class UnCompleteApprovedRecordUpdateTaskProcessServiceImpl implements TaskProcessService {

    private IDimensionRepository dimensionRepository = new DimensionRepository();
    private IEvaluateAmtBizService iEvaluateAmtBizService = new EvaluateAmtBizServiceImpl();
    /**
     * The sum plan repository comes from FpmServiceFactory, while the other collaborators are
     * constructed directly.
     */
    private ISumPlanRepository iSumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
    private IReportBizService iReportBizService = new ReportBizService();

    @Override
    public void doProcess(TaskRecord taskRecord) {
        String taskInfo = taskRecord.getTaskInfo();

        // Both "sumPlanRecordId" and "systemId" must be present. Their values are parsed from
        // their string form, so a numeric string or an integer number both work.
        Map<String, Object> params = (Map) SerializationUtils.fromJsonString(taskInfo, HashMap.class);
        Object sumRecordId = params.get("sumPlanRecordId");
        Object systemId = params.get("systemId");
        FpmAssertUtil.isNotNull(sumRecordId,"sumRecordId is null");
        FpmAssertUtil.isNotNull(systemId,"systemId id is null");

        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(Long.parseLong(systemId.toString()));
        SumPlanRecord sumPlanRecord = iSumPlanRepository.loadSumPlanRecord(Long.valueOf(Long.parseLong(sumRecordId.toString())));
        ApprovedAmountRecord approvedAmountRecord = iSumPlanRepository.loadApprovedAmtBySumId(Long.valueOf(Long.parseLong(sumRecordId.toString())));

        // If any of the three loads comes back null, the task is marked FAILED and stops without
        // updating anything.
        if (fundPlanSystem == null || sumPlanRecord == null || approvedAmountRecord == null) {
            updateTaskStatus(false,taskRecord);
            return;
        }

        // The record must have at least one original report id, and only the first is used; an
        // empty list would throw IndexOutOfBoundsException at get(0).
        List<Long> originalReportIdList = sumPlanRecord.getOriginalReportIdList();
        Long reportId = originalReportIdList.get(0);
        FpmOperateResult<Report> reportFpmOperateResult = iReportBizService.loadReport(reportId, fundPlanSystem, true);
        if (!reportFpmOperateResult.isSuccess()) {
            updateTaskStatus(false,taskRecord);
            return;
        }
        // The loaded report is cast to SumPlanReport, so the first original report must be of that
        // kind.
        SumPlanReport report = (SumPlanReport) reportFpmOperateResult.getData();
        sumPlanRecord.setSumPlanReportList(Collections.singletonList(report));

        List<Long> approvedIds = loadApprovedSumRDIdStrList(approvedAmountRecord);

        // With no approved amount entries, there is nothing to update, so the task counts as
        // successfully DONE.
        if (EmptyUtil.isEmpty(approvedIds)) {
            updateTaskStatus(true, taskRecord);
            return;
        }
        FpmOperateResult updateResult = iEvaluateAmtBizService.updateUnCompleteApprovedRecord(approvedAmountRecord,sumPlanRecord,fundPlanSystem,approvedIds);

        // The task status mirrors the success flag of the evaluate-amount service's result.
        updateTaskStatus(updateResult.isSuccess(), taskRecord);
    }

    @Override
    public TaskType getTaskType() {
        // This is the only processor in this group that declares a concrete task type.
        return TaskType.UN_COMPLETE_APPROVED_RECORD_UPDATE_TASK;
    }


    /**
     * Only the status name on the in-memory task record is set. This method does not save the
     * record.
     */
    private void updateTaskStatus(boolean isSuccess,TaskRecord taskRecord) {
        if (isSuccess) {
            taskRecord.setStatus(TaskStatus.DONE.name());
        } else {
            taskRecord.setStatus(TaskStatus.FAILED.name());
        }
    }


    private List<Long> loadApprovedSumRDIdStrList(ApprovedAmountRecord approvedAmountRecord) {

        // Each approved amount info contributes its report data id, in list order and with nothing
        // filtered out.
        return approvedAmountRecord.getAmountAmtInfoList().stream().map(ApprovedAmountAmtInfo::getReportDataId).collect(Collectors.toList());
    }
}

/*
 * Un-audits one plan report from a queued task. doProcess reads the report id from the task's JSON
 * payload, loads the report with all its dimensions, and un-audits it through ReportBizService. On
 * success it writes the SAVE status back to the report row. A failed un-audit throws a
 * KDBizException, so the status row is left unchanged. The task framework receives two listeners:
 * the repeat-task ignore listener and the audit/un-audit idempotence listener.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessServiceLifeCycleListener;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * @Description 计划单反审核任务，反审核失败时抛出异常，成功后将单据状态置为保存
 */
public class ReportPlanUnAuditTaskProcessServiceImpl implements TaskProcessService{

    private final ReportBizService reportBizService = new ReportBizService();
    private final IDataSaveService dataSaveService = new DataSaveServiceImpl();
    private final ReportRepository repository = new ReportRepository();

    @Override
    public void doProcess(TaskRecord taskRecord){
        String taskInfo = taskRecord.getTaskInfo();

        // taskInfo must be a JSON object, and its "reportPlanId" entry must be non-blank or the
        // assert stops the task before anything is loaded.
        Map<String, Object> params = (Map) SerializationUtils.fromJsonString(taskInfo, HashMap.class);
        String reportIdStr = StringHelper.getStringValue(params.get("reportPlanId"));
        FpmAssertUtil.isNotBlank(reportIdStr, "reportId is empty.");

        // A value that is not a whole number makes parseLong throw NumberFormatException here.
        long reportId = Long.parseLong(reportIdStr);
        Report report = repository.loadReportWithAllDimension(reportId);
        FpmOperateResult<?> operateResult = reportBizService.unAuditReport(report, ReportOpType.OP);
        if (!operateResult.isSuccess()) {
            // The failure messages are joined with ";". A null message list becomes an empty list,
            // so the exception then carries an empty message.
            throw new KDBizException(String.join(";", CommonUtils.getOrDefault(operateResult.getMessageList(), new ArrayList<>(1))));
        }
        // This is reached only after a successful un-audit. The single id drives one
        // parameter-filling callback that sets fbillstatus to the SAVE value for that fid.
        dataSaveService.updateAndCheckResult(() -> "update t_fpm_report set fbillstatus=? where fid=?",
                Collections.singletonList(reportId),
                (id, paramList) -> {
                    // fbillstatus 的值，然后是 where 条件 fid
                    paramList.add(ReportProcessStatus.SAVE.getValue());
                    paramList.add(id);
                });
    }

    @Override
    public TaskType getTaskType() {
        // No task type is returned for this processor.
        return null;
    }

    @Override
    public List<TaskProcessServiceLifeCycleListener> getTaskProcessServiceListeners() {
        return ListHelper.asList(new RepeatTaskIgnoreTaskProcessServiceLifeCycleListenerImpl(),
                new ReportPlanIdempotenceAuditUnAuditListenerImpl());
    }
}

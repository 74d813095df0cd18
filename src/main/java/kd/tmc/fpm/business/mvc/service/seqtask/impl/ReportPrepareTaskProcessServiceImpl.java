/*
 * Generates planning reports for one report preparation, driven by a task. doProcess reads the
 * preparation id and a split list of history period member ids from the task parameters, wraps
 * them in a ReportGenerateParam and passes that to a new ReportGenerateServiceImpl. Each run logs
 * its start and end with the task id. The only listener returned is the message-task fill
 * listener. The class is marked deprecated.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.service.report.generate.IReportGenerateService;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateParam;
import kd.tmc.fpm.business.mvc.service.report.generate.impl.ReportGenerateServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessServiceLifeCycleListener;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

@Deprecated
public class ReportPrepareTaskProcessServiceImpl implements TaskProcessService {
    private static final Log logger = LogFactory.getLog(ReportPrepareTaskProcessServiceImpl.class);
    @Override
    public void doProcess(TaskRecord taskRecord) {
        logger.info("开始处理编报准备生产编制表任务:{}", taskRecord.getId());
        Map<String, Object> taskParams = taskRecord.getTaskParams();

        String reportPrepareIdStr = StringHelper.getStringValue(taskParams.get("reportPrepareId"));
        // A missing or blank "reportPrepareId" fails this assert before any parsing or generation
        // happens.
        FpmAssertUtil.isNotBlank(reportPrepareIdStr, "reportPrepareId is empty");
        long reportPrepareId = Long.parseLong(reportPrepareIdStr);

        // "historyPeriodMemberIds" is held as one string that StringHelper.split breaks into
        // pieces. Every piece must parse as a long, or a NumberFormatException aborts the task
        // before generation starts.
        String reportPeriodIdStr = StringHelper.getStringValue(taskParams.get("historyPeriodMemberIds"));
        String[] split = StringHelper.split(reportPeriodIdStr);
        List<Long> reportPeriodIds = Arrays.stream(split).map(Long::parseLong).collect(Collectors.toList());

        ReportGenerateParam reportGenerateParam = ReportGenerateParam.getInstance(reportPrepareId, reportPeriodIds);
        // A fresh generator instance is created on each run; this class keeps no state between
        // tasks.
        IReportGenerateService reportGenerateService = new ReportGenerateServiceImpl();
        reportGenerateService.generate(reportGenerateParam);
        logger.info("处理编报准备生产编制表任务结算:{}", taskRecord.getId());
    }

    @Override
    public TaskType getTaskType() {
        // No task type is returned for this processor.
        return null;
    }
    @Override
    public List<TaskProcessServiceLifeCycleListener> getTaskProcessServiceListeners() {
        return ListHelper.asList(new MsgTaskFillTaskProcessServiceLifeCycleListenerImpl());
    }
}

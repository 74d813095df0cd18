/*
 * Scans the last day of report-inspection error logs for every enabled body system and reports
 * amount exceptions that are still pending. execute first checks the platform stop flag, then
 * calls check. If check returns any text, execute saves it as a failed data-check result and
 * returns false; otherwise it returns true. For each system, check loads up to 50 pending
 * exception entries and the reports they reference. It then writes one line per entry with the
 * system number, report number and name, first company member, current period, dimension
 * combination and error text.
 */
package kd.tmc.fpm.business.task;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtExceptionInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.dto.InspectLogQueryParamDTO;
import kd.tmc.fpm.business.mvc.service.inspection.query.InspectLogQueryService;
import kd.tmc.fpm.business.mvc.service.inspection.query.impl.InspectLogQueryServiceImpl;

/**
 * 资金计划，计划控制/执行的额度占用编制表检查异常信息
 *
 */
public class InspectionMonitorTask implements FIDataCheckTask {

    private static final Log LOGGER = LogFactory.getLog(InspectionMonitorTask.class);

    private InspectLogQueryService queryService = new InspectLogQueryServiceImpl();
    private ReportRepository reportRepository = new ReportRepository();


    @Override
    public boolean execute() {
        // When the platform signals a stop, the task returns false without running the check or
        // saving any result.
        if (FIDataCheckUtil.isStop()) {
            return false;
        }
        String checkMsg = check();
        // Only a non-empty message counts as a failure; when check formats nothing, execute
        // returns true and saves no result.
        if (EmptyUtil.isNoEmpty(checkMsg)) {
            String errorMsg = String.format(ResManager.loadKDString("资金计划计划控制数据检查异常，请查看：\n\t %1$s",
                    "InspectionMonitorTask_0", "tmc-fpm-business"), checkMsg);
            // The result is saved under this task's identifier and the "fpm" application with a
            // failed flag, and the message embeds the whole multi-line text from check.
            FIDataCheckUtil.saveResult("InspectionMonitorTask", "fpm", false, errorMsg,
                    "kd.tmc.fpm.business.task.InspectionMonitorTask");
            return false;
        }
        return true;
    }

    /**
     * 检查是否需要发送告警
     */
    private String check() {
        // The log window runs from lastDay to the current time, and both ends go into every
        // per-system query below.
        Date currentDate = DateUtils.getCurrentTime();
        Date lastDay = DateUtils.getLastDay(currentDate, 1);
        // Every system appends to this one builder, so the returned text covers all enabled
        // systems in load order.
        StringBuilder result = new StringBuilder();

        // 只需要比对有效的体系
        DynamicObject[] bodySystems = BusinessDataServiceHelper.load("fpm_bodysysmanage", "id,number",
                new QFilter[]{new QFilter("enable", "=", '1')});

        // Each system is handled on its own; one with no logs, no pending entries or no loadable
        // reports is skipped with continue and adds nothing.
        for (DynamicObject bodySystem : bodySystems) {
            // 查询最近一天的所有体系的巡检日志
            InspectLogQueryParamDTO inspectLogQueryParamDTO = new InspectLogQueryParamDTO();
            inspectLogQueryParamDTO.setSystemId(bodySystem.getLong("id"));
            inspectLogQueryParamDTO.setInspectLogScope(InspectionScope.REPORT_INSPECTION.getNumber());
            inspectLogQueryParamDTO.setExecuteTimeStart(lastDay);
            inspectLogQueryParamDTO.setExecuteTimeEnd(currentDate);
            // The query is limited to this system's id, the report-inspection scope and the window
            // set above.
            List<AmtConsistencyLog> inspectionLogs = queryService.queryErrorLogsByParam(inspectLogQueryParamDTO);

            if (CollectionUtils.isEmpty(inspectionLogs)) {
                continue;
            }

            // 可能多次巡检出来的异常，这里只需要处理待处理的单据，且不用全部检查，最多只检查50条
            List<AmtExceptionInfo> errorInspectionDetails = inspectionLogs.stream()
                    .map(AmtConsistencyLog::getAmtExceptionInfoList)
                    .flatMap(Collection::stream)
                    .filter(item -> item.getRepairResult() == InspectionRepairResult.PENDING)
                    .limit(50)
                    .collect(Collectors.toList());

            // If none of the logged exceptions is PENDING, for example all already repaired, the
            // system is skipped.
            if (CollectionUtils.isEmpty(errorInspectionDetails)) {
                continue;
            }

            // Several exceptions can point at the same report, so the ids are collected into a set
            // before loading; for example, 50 exceptions on 3 reports load 3 reports.
            Set<Long> reportIds = errorInspectionDetails.stream()
                    .map(AmtExceptionInfo::getReportId)
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(reportIds)) {
                LOGGER.info("体系：{}下执行额度不一致巡检日志中关联的编制表数据为空", bodySystem.getString("number"));
                continue;
            }

            // 查询获取编制表信息（用于消息通知）
            List<Report> reports = reportRepository.loadSimpleReport(reportIds, t -> {
                t.setNeedCompanyMember(true);
                t.setNeedPeriodMember(true);
                t.setNeedReportPeriodType(true);
            });
            if (CollectionUtils.isEmpty(reports)) {
                LOGGER.info("体系：{}下巡检日志查询编制表数据为空", bodySystem.getString("number"));
                continue;
            }

            // 返回值：体系：%1$s，计划编制表：%2$s，编报主体：%3$s，编报期间：%4$s，存在异常的维度组合：%5$s，异常情况：%6$s。
            Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, v -> v));
            String checkMsg = ResManager.loadKDString(
                    "体系：%1$s，计划编制表：%2$s，编报主体：%3$s，编报期间：%4$s，存在异常的维度组合：%5$s，异常情况：%6$s。",
                    "InspectionMonitorTask_3", "tmc-fpm-business");
            for (AmtExceptionInfo exceptionInfo : errorInspectionDetails) {
                Long reportId = exceptionInfo.getReportId();
                Report report = reportMap.get(reportId);
                // An exception whose report was not returned is skipped, so result can stay empty
                // even when pending entries exist.
                if (Objects.isNull(report)) {
                    continue;
                }
                // Only the first company member is used, and the report label joins number and
                // name with a dash; for example, number R001 and name Budget give "R001-Budget".
                String format = String.format(checkMsg,
                        bodySystem.getString("number"),
                        report.getNumber() + "-" + report.getName(),
                        report.getCompanyMemberList().get(0).getName(),
                        report.getCurrentReportPeriod().getName(),
                        exceptionInfo.getDimensionCombo(), exceptionInfo.getErrorInfo());
                // Each entry ends with a newline and a tab, which matches the "\n\t" indentation
                // of the wrapper message in execute.
                result.append(format).append("\n\t");
            }
        }

        return result.toString();
    }
}

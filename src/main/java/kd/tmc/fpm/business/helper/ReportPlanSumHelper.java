/*
 * Builds lightweight Report objects for summary-plan work. One path loads a report through the
 * report repository with its template, period member and period type. The other reads a few
 * columns of fpm_report in a single query and fills a bare Report. It then asserts that the row
 * exists and passes the report to the summary config service, which resolves the summary parameter
 * config.
 */
package kd.tmc.fpm.business.helper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class ReportPlanSumHelper {

    /**
     * Both services are looked up once, when the class loads, and are shared by every static
     * method.
     */
    private static final IReportRepository repository = FpmServiceFactory.getBizService(IReportRepository.class);
    private static final ISummaryConfigService summaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);

    /**
     * 单据信息，包含模板、周期成员和报表周期类型
     * @param reportId 单据id
     * @return 计划单信息
     */
    public static Report loadSimpleReport(Long reportId) {
        // The option callback asks the repository to fill the template, the period members and the
        // report period type, on top of the simple report.
        List<Report> reports = repository.loadSimpleReport(Collections.singleton(reportId), np -> {
            np.setNeedTemplate(true);
            np.setNeedPeriodMember(true);
            np.setNeedReportPeriodType(true);
        });
        // Returns null when the repository returns nothing for the id.
        return EmptyUtil.isNoEmpty(reports) ? reports.get(0) : null;
    }

    /**
     * 获取汇总配置核心信息
     * @param reportId 表单id
     */
    public static SumPlanParamConfig getSummaryParamConfig(Long reportId) {
        Report report = getSimpleReport(reportId);
        // Stops here, with a localized message naming the id, when the query found no report row.
        FpmAssertUtil.isNotNull(report, String.format(ResManager.loadKDString("ID【%1$s】的报表不存在。", "SummaryConfigServiceImpl_0", "tmc-fpm-business", new Object[0]), reportId));
        return summaryConfigService.getSummaryParamConfig(report);
    }

    private static Report getSimpleReport(Long reportId) {
        // Selects the status, the body system, the config snapshot and the report type id reached
        // through reportperiod, so the full report is not loaded.
        String selectFields = "planstatus,bodysys.id,reportplantype,summaryconfigsnp,reportperiod.reporttype.id";
        DynamicObject reportObj = QueryServiceHelper.queryOne("fpm_report", selectFields,
                new QFilter("id", "=", reportId).toArray());
        if (reportObj == null) {
            return null;
        }
        Report report = new Report();
        ReportPeriodType periodType = new ReportPeriodType();
        periodType.setReportPeriodId(reportObj.getLong("reportperiod.reporttype.id"));
        report.setReportPeriodType(periodType);
        report.setReportStatus(ReportStatus.getByVal(reportObj.getString("planstatus")));
        report.setSystemId(reportObj.getLong("bodysys.id"));
        long configSnapshotId = reportObj.getLong("summaryconfigsnp");
        // The snapshot id is set only when EmptyUtil sees it as non-empty; otherwise the report's
        // snapshot id is left as it was.
        if (EmptyUtil.isNoEmpty(configSnapshotId)) {
            report.setSumParamConfigSnapshotId(configSnapshotId);
        }
        return report;
    }
}

/*
 * Static builders of ReportDataManagerV2, the per-page manager, for plan reports, execution-bias
 * analysis, plan-change confirmation and summary-plan export, plus a loader that rebuilds a
 * manager from the page cache. Each builder gets an executor from ReportDataProcessExecutorFactory
 * and has it return or fill a ReportModel. It then hands only the first calc model, with the
 * report's id, template, the system and the given cache service, to the manager. The last
 * constructor flag is true for change reports and false for the summary bias analysis; elsewhere
 * it is true only when the report's process status is SAVE.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepositoryV2;
import kd.tmc.fpm.business.mvc.repository.impl.ReportPlanRepositoryV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

public class ReportDataManagerFactoryV2 {


    /**
     * 单据内容-单据聚合存放处
     *
     * @param fundPlanSystem
     * @param report
     * @return
     */
    public static ReportDataManagerV2 getDataManager(FundPlanSystem fundPlanSystem, Report report, IFpmPageCacheService iFpmPageCacheService) {
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportExecutor(fundPlanSystem, report, 0);
        // This executor returns the model instead of filling one passed in; the first calc model
        // must exist for the get(0) call below.
        ReportModel reportModel = reportExecutor.executeAction();

        // The flag compares the status with == against the SAVE constant, so any other status, or
        // a null status, gives false.
        return new ReportDataManagerV2(report.getId(), iFpmPageCacheService,reportModel.getReportCalcModelList().get(0), report.getTemplate(), fundPlanSystem, report.getProcessStatus() == ReportProcessStatus.SAVE);
    }

    public static ReportDataManagerV2 getExecBiasAnalysisDataManager(FundPlanSystem system, Report report, IFpmPageCacheService iFpmPageCacheService) {
        // This executor is given null for its third argument.
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getExecBiasAnalysisExecutor(system, report, null);
        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        ReportDataManagerV2 reportDataManager = new ReportDataManagerV2(report.getId(), iFpmPageCacheService, reportModel.getReportCalcModelList().get(0), report.getTemplate(), system, report.getProcessStatus() == ReportProcessStatus.SAVE);
        return reportDataManager;
    }

    public static ReportDataManagerV2 getExecBiasAnalysisSumPlanDataManager(FundPlanSystem system, SumPlanReport report, List<Long> pageDimMemberIds, IFpmPageCacheService cacheService) {
        // A page dimension list that EmptyUtil treats as empty reaches the executor as null, so
        // the executor sees the same input for an empty list and for no list.
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getExecBiasAnalysisSumPlanReportExecutor(system, report, EmptyUtil.isEmpty(pageDimMemberIds) ? null : pageDimMemberIds);
        ReportModel reportModel = reportExecutor.executeAction();
        // The flag here is always false, whatever the summary report's process status is.
        ReportDataManagerV2 reportDataManager = new ReportDataManagerV2(report.getId(), cacheService, reportModel.getReportCalcModelList().get(0), report.getTemplate(), system, false);
        return reportDataManager;
    }

    /**
     * 变更单据确认页面
     * @param fundPlanSystem
     * @param planChangeReport
     * @return
     */
    public static ReportDataManagerV2 getAdjustReportDataManagerByPageDim(FundPlanSystem fundPlanSystem, PlanChangeReport planChangeReport, IFpmPageCacheService iFpmPageCacheService,List<Long> pageDimS) {
        // Unlike the summary builders, this one passes the page dimension list on unchanged, even
        // when it is empty.
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAdjustBillReportPlanExecExecutor(fundPlanSystem, planChangeReport,pageDimS);
        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        // The manager takes the change report's getReportId rather than an id of its own, and the
        // flag is always true.
        ReportDataManagerV2 reportDataManager = new ReportDataManagerV2(planChangeReport.getReportId(), iFpmPageCacheService, reportModel.getReportCalcModelList().get(0), planChangeReport.getTemplate(), fundPlanSystem, true);
        return reportDataManager;
    }


    /**
     * 变更单据确认页面
     *
     * @param fundPlanSystem
     * @param planChangeReport
     * @return
     */
    public static ReportDataManagerV2 getAdjustReportDataManager(FundPlanSystem fundPlanSystem, PlanChangeReport planChangeReport, IFpmPageCacheService iFpmPageCacheService) {
        // try-with-resources closes the trace span even if the executor or the manager constructor
        // throws, and the two tags mark the build and the wrap phases.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("getAdjustReportDataManager_method")) {
            span.addTag("Bill Report Plan ExecExecutor.");
            IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAdjustBillReportPlanExecExecutor(fundPlanSystem, planChangeReport);
            ReportModel reportModel = new ReportModel();
            reportExecutor.executeAction(reportModel);
            span.addTag("new ReportDataManagerV2.");
            ReportDataManagerV2 reportDataManager = new ReportDataManagerV2(planChangeReport.getReportId(), iFpmPageCacheService, reportModel.getReportCalcModelList().get(0), planChangeReport.getTemplate(), fundPlanSystem, true);
            return reportDataManager;
        }
    }

    /**
     * 汇总计划导出
     *
     * @param system
     * @param report
     * @return
     */
    public static ReportDataManagerV2 getSumReportDataManager(FundPlanSystem system, SumPlanReport report, List<Long> pageDimMemberIds, IFpmPageCacheService cacheService) {
        // The page dimension list is normalised here the same way as in the bias analysis summary
        // builder.
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getSumPlanReportExecExecutor(system, report, EmptyUtil.isEmpty(pageDimMemberIds) ? null : pageDimMemberIds);
        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        ReportDataManagerV2 reportDataManager = new ReportDataManagerV2(report.getId(), cacheService, reportModel.getReportCalcModelList().get(0), report.getTemplate(), system, report.getProcessStatus() == ReportProcessStatus.SAVE);

        return reportDataManager;
    }

    public static ReportDataManagerV2 getReportDataManagerV2(IPageCache pageCache) {
        // The key must match the one used when the manager was written to the page cache. A
        // missing or empty entry makes the method return null, so callers must handle null.
        String managerJson =  pageCache.get("reportdatamanager_cache");
        if (EmptyUtil.isEmpty(managerJson)) {
            return null;
        }
        ReportDataManagerV2 managerV2 = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
        // Deserialization can leave the repository field as some type other than the concrete
        // ReportPlanRepositoryV2.
        IReportPlanRepositoryV2 repository = managerV2.getRepository();
        if(!(repository instanceof ReportPlanRepositoryV2)){
            // In that case the repository's toString output is deserialized again as a
            // ReportPlanRepositoryV2 and set back on the manager. This relies on that output being
            // text that FpmSerializeUtil can read.
            repository = FpmSerializeUtil.deserialize(repository.toString(), ReportPlanRepositoryV2.class);
            managerV2.setRepository(repository);
        }
        return managerV2;
    }

}

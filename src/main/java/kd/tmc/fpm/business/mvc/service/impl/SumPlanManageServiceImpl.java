/*
 * Loads a summary-plan record and turns its single report into a spreadsheet data manager, and
 * saves edited cells back as auxiliary report data. The two load variants share the same steps:
 * load the fund plan system, load the record through the biz service, take its first report, then
 * build a manager, either the V2 cache-backed one or the older page-id one. Saving reloads the
 * report behind the manager and collects cell data into one wrapper list. Cells for the
 * reference-period summary report are collected first and the current report's cells second, then
 * the whole list goes to the mutex save helper. Cancelling and counting are passed straight to the
 * biz service.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportDataWrapper;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportBizService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.ISumPlanManageService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactory;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.impl.SpreadAuxiliaryDataReceiver;
import kd.tmc.fpm.business.utils.MutexAuxiliarySaveHelper;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

/**
 * 汇总编制
 */
public class SumPlanManageServiceImpl implements ISumPlanManageService {

    private static Log logger = LogFactory.getLog(SumPlanManageServiceImpl.class);

    private IDimensionRepository dimRepo = new DimensionRepository();

    /**
     * Supplies the record loading, inner amount cancelling and record counting that this service
     * exposes.
     */
    private ISumPlanBizService bizService = new SumPlanBizServiceImpl();

    private IDimensionRepository dimensionRepository = new DimensionRepository();

    private IAnalysisReportBizService analysisReportBizService = new AnalysisReportBizService();

    /**
     * Obtained from the service factory; save and the reference lookup both load simple reports
     * through it.
     */
    private IReportRepository reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);

    /**
     * Used only to find the reference-period summary plan record for a report.
     */
    private ISumPlanRepository sumPlanRepository = new SumPlanRepository();

    @Override
    public FpmOperateResult<IReportDataManagerV2> load(Long id, Long systemId, SumPlanHeader sumPlanHeader, IFpmPageCacheService cacheService) {
        // The span is closed by try-with-resources on every return, the error return included.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanManageServiceImpl.class.getSimpleName())) {
            span.addTag("load sumPlanReport step1: load system");
            FundPlanSystem system = dimRepo.loadSystem(systemId);
            span.addTag("load sumPlanReport step2: load SumPlanRecord");
            //加载汇总编制
            FpmOperateResult<SumPlanRecord> load = bizService.load(id, system, sumPlanHeader);
            // A failed load gives an error result that keeps only the messages of the biz result,
            // not its data.
            if (!load.isSuccess()) {
                return FpmOperateResult.error(load.getMessageList());
            }
            //这里汇总编制记录只有一个编报实例
            SumPlanReport sumPlanReport = load.getData().getSumPlanReportList().get(0);

            span.addTag("load sumPlanReport step3: create manager");
            // The header's page dimension member ids and the page cache service go to the factory
            // together with the one report.
            IReportDataManagerV2 manager = ReportDataManagerFactoryV2.getSumReportDataManager(system, sumPlanReport, sumPlanHeader.getPageDimMemberIds(), cacheService);
            return FpmOperateResult.success(manager);
        }
    }

    @Override
    public FpmOperateResult<IReportDataManager> load(Long id, Long systemId, List<Long> pageDimS, String pageId, SumPlanHeader sumPlanHeader) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanManageServiceImpl.class.getSimpleName())) {
            span.addTag("load sumPlanReport step1: load system");
            FundPlanSystem system = dimRepo.loadSystem(systemId);
            span.addTag("load sumPlanReport step2: load SumPlanRecord");
            //加载汇总编制
            FpmOperateResult<SumPlanRecord> load = bizService.load(id, system, sumPlanHeader);
            if (!load.isSuccess()) {
                return FpmOperateResult.error(load.getMessageList());
            }
            //这里汇总编制记录只有一个编报实例
            SumPlanReport sumPlanReport = load.getData().getSumPlanReportList().get(0);
            span.addTag("load sumPlanReport step3: create manager");
            // The factory result is cast to the concrete ReportDataManager and returned through
            // the interface type.
            ReportDataManager manager = (ReportDataManager) ReportDataManagerFactory.createDataManagerForFirstSumPlanReportByPageDim(system, sumPlanReport, pageDimS, pageId);
            return FpmOperateResult.success(manager);
        }
    }

    /**
     * Writes the manager's cell values for the given data source back to storage and always
     * returns the same manager on success.
     */
    @Override
    public FpmOperateResult<IReportDataManagerV2> save(IReportDataManagerV2 manager, CellDataSource cellDataSource) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanManageServiceImpl.class.getSimpleName())) {
            span.addTag("saveSumReport step2： getSumPlanReports");
            span.addTag("saveSumReport step3： updateBillHead");
            Long reportId = manager.getReportId();
            // Company, period and status members are requested because getReferenceSumPlanRecord
            // reads the reference period member and the first company member of this report.
            List<Report> reports = reportRepository.loadSimpleReport(Collections.singleton(reportId), t -> {
                t.setNeedCompanyMember(true);
                t.setNeedPeriodMember(true);
                t.setNeedReportStatus(true);
            });
            // With no report for the id, a success without data comes back and nothing is written.
            if (EmptyUtil.isEmpty(reports)) {
                return FpmOperateResult.success();
            }
            Report report = reports.get(0);

            //查原始数据:基准期的汇总编制原始数据
            SumPlanRecord referenceRecord = getReferenceSumPlanRecord(report);
            // By default the save targets the current report under the SUM_PLAN input type; the
            // block below may retarget it to the reference record.
            MutexAuxiliarySaveHelper.MutexAuxiliarySaveInfo saveInfo = new MutexAuxiliarySaveHelper.MutexAuxiliarySaveInfo(reportId, report, MutexAuxiliarySaveHelper.InputType.SUM_PLAN);

            // 收集待保存的实例数据
            List<ReportDataWrapper> reportDataWrapperList = new ArrayList<>(16);

            if (referenceRecord != null && EmptyUtil.isNoEmpty(referenceRecord.getSumPlanReportList())) {
                Report referenceReport = referenceRecord.getSumPlanReportList().get(0);
                // The extra true flag marks this receiver as collecting for the reference report;
                // its wrappers go into the same list the current report uses later.
                manager.reverseDataToReportDataReceiver(cellDataSource, new SpreadAuxiliaryDataReceiver(referenceReport, reportDataWrapperList, true));
                // The list is still empty before this pass, so any entry here means
                // reference-period data was found, and only then is the save info switched.
                if(EmptyUtil.isNoEmpty(reportDataWrapperList)) {
                    //改为包含基准期的保存类型，并使用基准期记录的id和编报
                    saveInfo.setInputType(MutexAuxiliarySaveHelper.InputType.SUM_PLAN_CONTAINS_REFERENCE);
                    saveInfo.setId(referenceRecord.getId());
                    saveInfo.setReport(referenceReport);
                }

            }
            //再收集当前编报的数据
            manager.reverseDataToReportDataReceiver(cellDataSource, new SpreadAuxiliaryDataReceiver(report, reportDataWrapperList));
            // If neither pass produced wrappers, nothing is written and the manager is returned as
            // it is.
            if (EmptyUtil.isEmpty(reportDataWrapperList)) {
                return FpmOperateResult.success(manager);
            }

            // 更新辅助维数据
            MutexAuxiliarySaveHelper mutexAuxiliarySaveHelper = MutexAuxiliarySaveHelper.getInstance(saveInfo);
            // Both passes are saved in one call, under whichever id, report and input type
            // saveInfo holds at this point.
            mutexAuxiliarySaveHelper.saveOrUpdateAuxiliaryReportDataForFix(reportDataWrapperList);

            return FpmOperateResult.success(manager);
        }
    }

    /**
     * Returns the reference-period record for the report's first company member, with its report
     * list replaced by one loaded report; null when there is no reference period, no such record,
     * or no loadable original report.
     */
    private SumPlanRecord getReferenceSumPlanRecord(Report report) {
        PeriodMember referencePeriodMember = report.getReferencePeriodMember();
        if (EmptyUtil.isEmpty(referencePeriodMember)) {
            return null;
        }
        // Only the first company member of the report is used to look up the record.
        SumPlanRecord sumPlanRecord = sumPlanRepository.loadSumPlanRecord(report.getCompanyMemberList().get(0).getId(), referencePeriodMember.getId());
        if (EmptyUtil.isEmpty(sumPlanRecord)) {
            return null;
        }

        // The record's original report ids are put into a set, so duplicate ids are requested
        // once.
        List<Report> reports = reportRepository.loadSimpleReport(new HashSet<>(sumPlanRecord.getOriginalReportIdList()), t -> {
            t.setNeedCompanyMember(true);
            t.setNeedPeriodMember(true);
            t.setNeedReportStatus(true);
        });
        if (EmptyUtil.isEmpty(reports)) {
            return null;
        }
        // Only the first loaded report is kept, cast to SumPlanReport, and it becomes the record's
        // only report.
        SumPlanReport report1 = (SumPlanReport) reports.get(0);
        sumPlanRecord.setSumPlanReportList(Collections.singletonList(report1));
        return sumPlanRecord;

    }


    @Override
    public FpmOperateResult<SumPlanRecord> innerCancelAmt(Long sumId) {
        // Passes the result of the biz service through unchanged.
        return bizService.innerCancelAmt(sumId);
    }

    @Override
    public FpmOperateResult<SumPlanRecordCount> countSumPlan(Long sumRecordId) {
        // The count is wrapped as a success whatever the biz service returns, null included.
        SumPlanRecordCount result = bizService.countSumPlan(sumRecordId);
        return FpmOperateResult.success(result);
    }

}

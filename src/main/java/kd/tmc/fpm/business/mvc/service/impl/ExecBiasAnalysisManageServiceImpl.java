/*
 * Drives the execution bias analysis page. It loads a plan or summary plan report through
 * ExecBiasAnalysBizServiceImpl and wraps it in a spreadsheet data manager built by
 * ReportDataManagerFactoryV2. Save and delete reload the stored analysis record by id to find its
 * report. Save reads cell values from the page data source into report data wrappers and stores
 * them as auxiliary data through MutexAuxiliarySaveHelper, with the input type chosen by the
 * report's plan type. Each load path hides the template's total sum before it builds a manager or
 * calc model.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.execbiasanalys.ExecBiasAnalys;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportDataWrapper;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.IExecBiasAnalysBizService;
import kd.tmc.fpm.business.mvc.service.IExecBiasAnalysisManageService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.SpreadAuxiliaryDataReceiver;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.business.utils.MutexAuxiliarySaveHelper;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.spread.widget.core.Cell;

public class ExecBiasAnalysisManageServiceImpl implements IExecBiasAnalysisManageService {

	private static Log logger = LogFactory.getLog(ExecBiasAnalysisManageServiceImpl.class);
	private IDimensionRepository dimensionRepository = new DimensionRepository();
	private IExecBiasAnalysBizService execBiasAnalysisBizService = new ExecBiasAnalysBizServiceImpl();
	private ISumPlanBizService sumPlanBizService = new SumPlanBizServiceImpl();
	/**
	 * This second dimension repository is used only by loadSumReport; the report loaders use
	 * dimensionRepository.
	 */
	private IDimensionRepository dimRepo = new DimensionRepository();


	/**
	 * Loads the analysis record to recover its report: the plan report if one is attached,
	 * otherwise the first summary report. Cell data is reversed into wrappers and saved as
	 * auxiliary data keyed by the record's source bill id.
	 */
	@Override
	public FpmOperateResult<IReportDataManagerV2> save(IReportDataManagerV2 dataManager, CellDataSource dataSource, Long id)
	{
		FpmOperateResult<ExecBiasAnalys> execBiasAnalysOperateResult = execBiasAnalysisBizService.load(id);
		ExecBiasAnalys oldExecBiasAnalys = execBiasAnalysOperateResult.getData();
		// The summary path is taken when load attached no plan report, which is the case for
		// SUMPLAN records.
		Report report = EmptyUtil.isEmpty(oldExecBiasAnalys.getReport())? oldExecBiasAnalys.getSumPlanReportList().get(0):oldExecBiasAnalys.getReport();
		List<ReportDataWrapper> reportDataWrapperList = new ArrayList<>(16);
		// Both branches run the same reverse and save steps. They differ only in the input type
		// passed to MutexAuxiliarySaveHelper: EXEC_BIAS_SUM_PLAN here and EXEC_BIAS_REPORT below.
		if (report.getReportPlanType() == ReportPlanType.SUMPLAN) {
			// The receiver fills reportDataWrapperList from the data source, so this call must run
			// before the save reads that list.
			dataManager.reverseDataToReportDataReceiver(dataSource,new SpreadAuxiliaryDataReceiver(report, reportDataWrapperList));
			MutexAuxiliarySaveHelper.MutexAuxiliarySaveInfo saveInfo = new MutexAuxiliarySaveHelper.MutexAuxiliarySaveInfo(oldExecBiasAnalys.getSourcebill(),
					report, MutexAuxiliarySaveHelper.InputType.EXEC_BIAS_SUM_PLAN);
			// The helper instance is chosen from the source bill id, the report and the input
			// type, and it saves the wrappers collected just above.
			MutexAuxiliarySaveHelper.getInstance(saveInfo).saveOrUpdateAuxiliaryReportDataForFix(reportDataWrapperList);
			return FpmOperateResult.success(dataManager);
		}
		dataManager.reverseDataToReportDataReceiver(dataSource, new SpreadAuxiliaryDataReceiver(report, reportDataWrapperList));
		MutexAuxiliarySaveHelper.MutexAuxiliarySaveInfo saveInfo = new MutexAuxiliarySaveHelper.MutexAuxiliarySaveInfo(oldExecBiasAnalys.getSourcebill(),
				report, MutexAuxiliarySaveHelper.InputType.EXEC_BIAS_REPORT);
		MutexAuxiliarySaveHelper.getInstance(saveInfo).saveOrUpdateAuxiliaryReportDataForFix(reportDataWrapperList);
		return FpmOperateResult.success(dataManager);
	}

	/**
	 * Releases nothing: the manager is not read, and success is returned.
	 */
	@Override
	public FpmOperateResult<Void> closeExecBiasAnalysReport(IReportDataManagerV2 manager) {
		return FpmOperateResult.success();
	}

	/**
	 * Traced load that fetches the system first and then the report with no metric header. It
	 * hides the total sum and builds an exec-bias data manager. The try-with-resources closes the
	 * span on every return, including the error return.
	 */
	@Override
	public FpmOperateResult<IReportDataManagerV2> loadReport(Long reportId, Long systemId, IFpmPageCacheService cacheService) {
		try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(ReportManageService.class.getSimpleName())) {
			span.addTag("Loading system");
			FundPlanSystem system = dimensionRepository.loadSystem(systemId);
			span.addTag("loadReport");
			// A null header makes the biz service fall back to defaultMetricMemberIds for the
			// report's system.
			FpmOperateResult<Report> reportFpmOperateResult = execBiasAnalysisBizService.loadReport(reportId, system, null);
			if (!reportFpmOperateResult.isSuccess()) {
				return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
			}
			Report report = reportFpmOperateResult.getData();
			ReportTemplate template = report.getTemplate();
			template.setTotalSumVisible(false);
			span.addTag("Loading manager");
			ReportDataManagerV2 manager = ReportDataManagerFactoryV2.getExecBiasAnalysisDataManager(system, report, cacheService);
			return FpmOperateResult.success(manager);
		}

	}

	/**
	 * Unlike the overload above, this one takes the system from the loaded report's own system id.
	 * It gets the report from the biz service's two-argument loadReport, which skips period
	 * trimming and transfer.
	 */
	@Override
	public FpmOperateResult<IReportDataManagerV2> loadReport(Long reportId, IFpmPageCacheService cacheService, MetricHeader metricHeader) {
		FpmOperateResult<Report> reportFpmOperateResult = execBiasAnalysisBizService.loadReport(reportId, metricHeader);
		if (!reportFpmOperateResult.isSuccess()) {
			return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
		}
		Report report = reportFpmOperateResult.getData();
		FundPlanSystem system = dimensionRepository.loadSystem(report.getSystemId());
		ReportTemplate template = report.getTemplate();
		template.setTotalSumVisible(false);
		ReportDataManagerV2 manager = ReportDataManagerFactoryV2.getExecBiasAnalysisDataManager(system, report, cacheService);
		return FpmOperateResult.success(manager);
	}

	/**
	 * Loads the summary record with the header's metrics and hides the total sum on its first
	 * summary report. It then builds a summary data manager limited to the header's page dimension
	 * members.
	 */
	@Override
	public FpmOperateResult<IReportDataManagerV2> loadSumReport(Long id, Long systemId, SumPlanHeader sumPlanHeader, IFpmPageCacheService cacheService) {
		try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanManageServiceImpl.class.getSimpleName())) {
			span.addTag("load sumPlanReport step1: load system");
			FundPlanSystem system = dimRepo.loadSystem(systemId);
			span.addTag("load sumPlanReport step2: load SumPlanRecord");
			FpmOperateResult<SumPlanRecord> result = execBiasAnalysisBizService.loadSumReport(id, system, sumPlanHeader);
			if (!result.isSuccess()) {
				return FpmOperateResult.error(result.getMessageList());
			}
			SumPlanReport sumPlanReport = result.getData().getSumPlanReportList().get(0);
			sumPlanReport.getTemplate().setTotalSumVisible(false);
			span.addTag("load sumPlanReport step2: convert ReportModel");
			// A null header passes a null page dimension list to the factory.
			IReportDataManagerV2 manager = ReportDataManagerFactoryV2.getExecBiasAnalysisSumPlanDataManager(system, sumPlanReport, sumPlanHeader == null ? null : sumPlanHeader.getPageDimMemberIds(), cacheService);
			return FpmOperateResult.success(manager);
		}
	}

	/**
	 * Applies the cell edits to the manager, then returns the cells the manager has marked as
	 * needing updated values.
	 */
	@Override
	public FpmOperateResult<List<Cell>> updateReportData(IReportDataManagerV2 dataManager,
														 CellDataSource cellDataSource, List<CellDataUpdateInfo> updateInfoList) {
		dataManager.updateCellData(updateInfoList, cellDataSource);
		return FpmOperateResult.success(dataManager.getNeedUpdateValList());
	}

	/**
	 * Submit performs exactly the save steps and nothing more.
	 */
	@Override
	public FpmOperateResult<IReportDataManagerV2> submit(IReportDataManagerV2 manager, CellDataSource dataSource, Long id) {
		return save(manager,dataSource,id);
	}

	/**
	 * Finds the record's report the same way save does, then removes only its auxiliary data. The
	 * data source is not read.
	 */
	@Override
	public FpmOperateResult<IReportDataManagerV2> delete(IReportDataManagerV2 dataManager, CellDataSource dataSource, Long id) {
		FpmOperateResult<ExecBiasAnalys> execBiasAnalysOperateResult = execBiasAnalysisBizService.load(id);
		ExecBiasAnalys oldExecBiasAnalys = execBiasAnalysOperateResult.getData();
		Report report = EmptyUtil.isEmpty(oldExecBiasAnalys.getReport())? oldExecBiasAnalys.getSumPlanReportList().get(0) :oldExecBiasAnalys.getReport();
		execBiasAnalysisBizService.delete(report);
		return FpmOperateResult.success(dataManager);
	}

	/**
	 * Reloads the manager's report with the given metric header and builds a fresh calc model
	 * through the exec-bias executor. It installs the first calc model on the manager and updates
	 * its formula manager.
	 */
	@Override
	public FpmOperateResult<ReportCalcModel> loadReportCalcModelByMetricHeader(IReportDataManagerV2 manager, List<Long> pageDimS, CellDataSource dataSource, MetricHeader metricHeader) {
		FundPlanSystem system = manager.getSystem();
		Long reportId = manager.getReportId();
		FpmOperateResult<Report> reportFpmOperateResult = execBiasAnalysisBizService.loadReport(reportId, system,metricHeader);
		if (!reportFpmOperateResult.isSuccess()) {
			return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
		}
		Report report = reportFpmOperateResult.getData();
		// 执行偏差分析不生成全部合计
		report.getTemplate().setTotalSumVisible(false);
		// An empty page dimension list becomes null before it reaches the executor.
		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getExecBiasAnalysisExecutor(system, report,EmptyUtil.isEmpty(pageDimS) ? null : pageDimS);
		ReportModel reportModel = new ReportModel();
		reportExecutor.executeAction(reportModel);
		// Only the first calc model produced is used, and it is installed before the formula
		// manager is updated.
		manager.setCurrCalcModel(reportModel.getReportCalcModelList().get(0));
		manager.updateFormulaManager();
		return FpmOperateResult.success(manager.getCurrCalcModel());
	}

}

/*
 * Static builders that turn a fund plan system and a report into a ReportModel, for template
 * preview or for one of the analysis report kinds, plus one builder that wraps a summary-plan
 * model in a ReportDataManager. Each builder fetches a kind-specific executor from
 * ReportDataProcessExecutorFactory, which either fills a new model passed to it or returns one.
 * The analysis builders then run a formula pass over the first calc model of the result.
 * getAnalysisReportModel picks the builder from the analysis report type.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.PositionAnalysisReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManagerV2;
import kd.tmc.fpm.business.spread.formula.impl.ExtDAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;

public class ReportDataManagerFactory {
	
	/**
	 * 填报预览&单据保存后预览 调用显示
	 * @param system
	 * @param report
	 * @return
	 */
	public static ReportModel createReportModelForTemplatePreview(FundPlanSystem system, Report report) {
		// The executor fills the empty model in place, and no formula pass follows, so the preview
		// shows values exactly as the executor leaves them.
		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportTemplateExecutor(system,report);
		ReportModel reportModel = new ReportModel();
		reportExecutor.executeAction(reportModel);
		return reportModel;
	}
	
	/**
	 * 分析表-头寸分析表&资金计划执行分析表
	 * @param system
	 * @param report
	 * @return
	 */
	public static ReportModel createAnalysisPositionReportModel(FundPlanSystem system, Report report, PeriodStartBalance amount) {
		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAnalysisReportPositionExecutor(system,report,amount);
		// This executor returns the model itself instead of filling one passed in.
		ReportModel reportModel = reportExecutor.executeAction();
		// The formula manager object is discarded, so only the work its constructor does on the
		// first calc model matters. This position builder is the only one that uses the Ext
		// variant.
		new ExtDAGFormulaManager(reportModel.getReportCalcModelList().get(0), null);
		return reportModel;
	}
	
	/**
	 * 分析表-多期间表&期间执行分析表
	 * @param system
	 * @param report
	 * @return
	 */
	public static ReportModel createAnalysisMuiReportModel(FundPlanSystem system, Report report) {
		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAnalysisReportMuiExecutor(system,report);
		ReportModel reportModel = reportExecutor.executeAction();
		// Requires the executor to produce at least one calc model, because only index 0 gets the
		// formula pass.
		new DAGFormulaManager(reportModel.getReportCalcModelList().get(0), null);
		return reportModel;
	}
	
	/**
	 * 分析表-汇总计划变化分析表
	 * @param system
	 * @param report
	 * @return
	 */
	public static ReportModel createAnalysisSumPlanSubReportModel(FundPlanSystem system, Report report) {
		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAnalysisSumPlanSubReportExecutor(system,report);
		ReportModel reportModel = new ReportModel();
		reportExecutor.executeAction(reportModel);
		// The model has to be filled before the formula manager is constructed, because the
		// manager reads the first calc model at that point.
		new DAGFormulaManager(reportModel.getReportCalcModelList().get(0), null);
		return reportModel;
	}

	/**
	 * 分析表-流动性综合分析表
	 * @param system
	 * @param report
	 * @return
	 */
	public static ReportModel createSynthesisReportModel(FundPlanSystem system, Report report) {
		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getSynthesisAnalysisReportExecutor(system,report);
		ReportModel reportModel = reportExecutor.executeAction();
		new DAGFormulaManager(reportModel.getReportCalcModelList().get(0), null);
		return reportModel;
	}

	/**
	 * 分析表-穿透表
	 * @param system
	 * @param report
	 * @return
	 */
	public static ReportModel createLinkSearchReportModel(FundPlanSystem system, Report report) {
		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportPlanSearchAnalyseExecutor(system,report);
		ReportModel reportModel = reportExecutor.executeAction();
		new DAGFormulaManager(reportModel.getReportCalcModelList().get(0), null);
		return reportModel;
	}
	
	/**
	 * 分析表-期间执行分析表
	 * @param system
	 * @param report
	 * @return
	 */
	public static ReportModel createAnalysPlanExecReportModel(FundPlanSystem system, Report report) {
		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAnalysisReportPlanExecExecutor(system,report);
		ReportModel reportModel = reportExecutor.executeAction();
		// Uses the static visitAll of the V2 manager instead of constructing a formula manager
		// object.
		DAGFormulaManagerV2.visitAll(reportModel.getReportCalcModelList().get(0));
		return reportModel;
	}
	
	/**
	 * 汇总计划执行
	 * 根据页面维度（为空代表所有的）
	 * @param system
	 * @param sumPlanReport
	 * @return
	 */
	public static IReportDataManager createDataManagerForFirstSumPlanReportByPageDim(FundPlanSystem system, SumPlanReport sumPlanReport, List<Long> pageDimS,String pageId) {
		// The page dimension ids are passed straight to the executor without being checked or
		// normalised.
		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getSumPlanReportExecExecutor(system,sumPlanReport,pageDimS);
		ReportModel reportModel = new ReportModel();
		reportExecutor.executeAction(reportModel);
		
		// The manager takes the summary report's id and template together with the filled model,
		// the page id and the system.
		ReportDataManager reportDataManager = new ReportDataManager(sumPlanReport.getId(),pageId,reportModel,sumPlanReport.getTemplate(),system);
		return reportDataManager;
	}
	
	/**
	 * 获取多期间执行表/期间执行分析表
	 * @param system
	 * @param report
	 * @return
	 */
	public static ReportModel createAnalysisReportModel(FundPlanSystem system, Report report) {
		// Same executor method as the summary plan builder but without page dimensions, followed
		// by a DAG formula pass.
		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getSumPlanReportExecExecutor(system,report);
		ReportModel reportModel = new ReportModel();
		reportExecutor.executeAction(reportModel);
		
		new DAGFormulaManager(reportModel.getReportCalcModelList().get(0), null);
		return reportModel;
	}
	
	public static ReportModel getAnalysisReportModel(AnalysisReport analysisReport,FundPlanSystem fundPlanSystem) {
		ReportModel reportModel;
		// The switch reads the type directly, and a null type makes the switch itself throw
		// NullPointerException.
		switch (analysisReport.getAnalysisReportType()) {
			// 头寸分析表
			case POSITION:
				// The cast assumes every POSITION report is a PositionAnalysisReport; any other
				// class raises ClassCastException here.
				PositionAnalysisReport positionAnalysisReport = (PositionAnalysisReport) analysisReport;
				// The same report object is passed as the report and also as the source of the
				// period start balance.
				reportModel = ReportDataManagerFactory.createAnalysisPositionReportModel(fundPlanSystem, analysisReport, positionAnalysisReport.getPeriodStartBalance());
				break;
			// 多期间表、期间执行表
			case MULTI:
				reportModel = ReportDataManagerFactory.createAnalysisMuiReportModel(fundPlanSystem, analysisReport);
				break;
				// 期间执行分析表
				case PLANEXECANALYS:
					reportModel = ReportDataManagerFactory.createAnalysPlanExecReportModel(fundPlanSystem, analysisReport);
				break;
			// 流动性综合分析表
			case SYNTHESIS:
				reportModel = ReportDataManagerFactory.createSynthesisReportModel(fundPlanSystem, analysisReport);
				break;
				// 穿透分析表
				case LINK_SEARCH_ANALYSE:
					reportModel = ReportDataManagerFactory.createLinkSearchReportModel(fundPlanSystem, analysisReport);
				break;
			// Any type without a case, including a new enum value, ends in a KDBizException that
			// names the type, so each new kind needs a case here.
			default:
				throw new KDBizException("unknown AnalysisReportType:" + analysisReport.getAnalysisReportType());
		}
		return reportModel;
	}

}

/*
 * Static factory that hands out IReportDataProcessExecutor instances for each report page and
 * export or import scenario. Most methods construct a dedicated executor class directly from the
 * plan system, the report and optional page dimensions, a page index, an analysis header or a
 * period-start balance. The three synthesis and search-analysis methods instead assemble a
 * ReportBaseExecutor from an ordered chain of actions through its builder. The factory holds no
 * state, so every call returns a new executor.
 */
package kd.tmc.fpm.business.spread.generator.executor;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;
import kd.tmc.fpm.business.spread.generator.actions.impl.AnalysisFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailReportFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailTotalRowBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.SynthesisReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.SynthesisReportTemplateBuildAction;
import kd.tmc.fpm.business.spread.generator.executor.impl.AdjustReportPlanExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportExecutorOfExport;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportMuiExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportMuiExecutorOfExport;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportPlanExecExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportPlanExecExecutorOfExport;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportPositionExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportPositionExecutorOfExport;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisSumPlanSubReportExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.ExecBiasAnalysisDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.ExecBiasAnalysisSumPlanReportExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.ReportBaseExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.ReportDataExecutorOfImport;
import kd.tmc.fpm.business.spread.generator.executor.impl.ReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.ReportPlanExecutorOfExport;
import kd.tmc.fpm.business.spread.generator.executor.impl.ReportTemplExecutorOfExport;
import kd.tmc.fpm.business.spread.generator.executor.impl.ReportTemplateProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.SumPlanReportExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.SumPlanReportExecutorOfExport;

/**
 * Callers choose the scenario by method name and overload; the factory itself makes no decision
 * based on the report's contents.
 */
public class ReportDataProcessExecutorFactory {

    /**
     * 获取执行偏差分析执行器
     * @param system 资金计划体系
     * @param execReport    报表
     * @param distributePageDims    页面维度
     * @return  执行偏差分析执行器
     */
    public static IReportDataProcessExecutor getExecBiasAnalysisExecutor(FundPlanSystem system, Report execReport, List<Long> distributePageDims) {
        // Wraps a plain Report for execution deviation analysis, restricted by the distributed
        // page dimensions.
        return new ExecBiasAnalysisDataProcessExecutor(system, execReport, distributePageDims);
    }

   /**
     * 获取周期类报表的执行偏差分析执行器
     * @param system 资金计划体系
     * @param sumPlanReport    周期类报表
     * @param pageDims    页面维度
     * @return  执行器
     */
    public static IReportDataProcessExecutor getExecBiasAnalysisSumPlanReportExecutor(FundPlanSystem system, SumPlanReport sumPlanReport, List<Long> pageDims) {
        // Variant for periodic (SumPlanReport) reports; page dimensions are passed through
        // unchanged.
        return new ExecBiasAnalysisSumPlanReportExecutor(system, sumPlanReport, pageDims);
    }

    /**
     * 获取周期类报表导出执行器
     * @param system 体系
     * @param sumPlanReport 报表对象
     * @param pageDims 页面维度
     * @return 执行器
     */
    public static IReportDataProcessExecutor getExecBiasAnalysisSumPlanReportExecutorOfExport(FundPlanSystem system, Report sumPlanReport, List<Long> pageDims) {
        // Builds a SumPlanReportExecutorOfExport with the same arguments that
        // getSumPlanReportExecutorOfExport uses, so the two methods return the same kind of
        // executor.
        return new SumPlanReportExecutorOfExport(system, sumPlanReport, pageDims);
    }


    /**
     * 获取单一报表执行器
     * @param system 资金计划体系
     * @param report    普通报表
     * @param distributePageDims    页面维度
     * @return  执行器
     */
    public static IReportDataProcessExecutor getReportExecutor(FundPlanSystem system, Report report, List<Long> distributePageDims) {
        // The trailing false selects the ordinary mode; the getReportSmartVersionExecutor
        // overloads pass true to the same constructors.
        return new ReportDataProcessExecutor(system, report, distributePageDims, false);
    }

    /**
     * 获取单一报表执行器,明细类
     * @param system 体系
     * @param report 报表
     * @param pageIndex 页面序号
     * @return 处理器
     */
    public static IReportDataProcessExecutor getReportExecutor(FundPlanSystem system, Report report, Integer pageIndex) {
        // Overload for detail reports: a page index is given instead of page dimensions, again in
        // the ordinary (false) mode.
        return new ReportDataProcessExecutor(system, report, pageIndex, false);
    }

    public static IReportDataProcessExecutor getReportExecutor(FundPlanSystem system, Report report) {
        // Overload with neither page dimensions nor page index, still in the ordinary (false)
        // mode.
        return new ReportDataProcessExecutor(system, report, false);
    }

    /**
     * 获取单一报表执行器
     * @param system 体系
     * @param report 报表
     * @param distributePageDims 页面维度
     * @return 处理器
     */
    public static IReportDataProcessExecutor getReportSmartVersionExecutor(FundPlanSystem system, Report report, List<Long> distributePageDims) {
        // Same construction as the page-dimension getReportExecutor, with the flag set to true.
        return new ReportDataProcessExecutor(system, report, distributePageDims, true);
    }

    /**
     * 获取单一报表执行器,明细类
     * @param system 体系
     * @param report 报表
     * @param pageIndex 页面序号
     * @return 处理器
     */
    public static IReportDataProcessExecutor getReportSmartVersionExecutor(FundPlanSystem system, Report report, Integer pageIndex) {
        // Same construction as the page-index getReportExecutor, with the flag set to true.
        return new ReportDataProcessExecutor(system, report, pageIndex, true);
    }

    /**
     * 获取普通报表执行器
     * @param system    体系
     * @param report    普通报表类
     * @return 执行器
     */
    public static IReportDataProcessExecutor getReportTemplateExecutor(FundPlanSystem system, Report report) {
        // Template processing takes only the system and report; no page context is passed.
        return new ReportTemplateProcessExecutor(system, report);
    }


    /**
     * 资金余缺头寸分析执行器
     * @param system    体系
     * @param report    普通报表
     * @param balanceResult 头寸分析期初结果
     * @return  执行器
     */
    public static IReportDataProcessExecutor getAnalysisReportPositionExecutor(FundPlanSystem system, Report report, PeriodStartBalance balanceResult) {
        // The period-start balance result is handed to the position analysis executor as its
        // opening figures.
        return new AnalysisReportPositionExecutor(system, report, balanceResult);
    }

    /**
     * 获取收付资金支持查询分析执行器
     * @param system 体系
     * @param analysisReport 分析报表
     * @return 执行器
     */
    public static IReportDataProcessExecutor getAnalysisReportMuiExecutor(FundPlanSystem system, Report analysisReport) {
        // Receipt and payment fund support analysis, built from system and analysis report only.
        return new AnalysisReportMuiExecutor(system, analysisReport);
    }

    public static IReportDataProcessExecutor getAnalysisSumPlanSubReportExecutor(FundPlanSystem system, Report analysisReport) {
        // Sub-report executor for periodic plan analysis, built from system and report only.
        return new AnalysisSumPlanSubReportExecutor(system, analysisReport);
    }

    /**
     * 执行偏差取数
     * @param system 体系
     * @param analysisReport 普通报表
     * @return 执行器
     */
    public static IReportDataProcessExecutor getAnalysisReportPlanExecExecutor(FundPlanSystem system, Report analysisReport) {
        // Execution deviation data retrieval for an analysis report, without page dimensions.
        return new AnalysisReportPlanExecExecutor(system, analysisReport);
    }

    /**
     * 调整单下查看执行偏差分析：预置/初始化
     * @param system    资金计划体系
     * @param changeReport  调整单报表
     * @return  处理器
     */
    public static IReportDataProcessExecutor getAdjustBillReportPlanExecExecutor(FundPlanSystem system, PlanChangeReport changeReport) {
        // Deviation analysis viewed from an adjustment bill takes a PlanChangeReport rather than a
        // Report; this overload passes no page dimensions.
        return new AdjustReportPlanExecutor(system, changeReport);
    }


    public static IReportDataProcessExecutor getAdjustBillReportPlanExecExecutor(FundPlanSystem system, PlanChangeReport changeReport, List<Long> pageDims) {
        // Same adjustment-bill executor, restricted to the given page dimensions.
        return new AdjustReportPlanExecutor(system, changeReport, pageDims);
    }

    /**
     * 执行偏差分析导出预置/初始化
     * @param system    资金计划体系
     * @param changeReport  报表
     * @return  处理器
     */
    public static IReportDataProcessExecutor getReportPlanExecutorOfExport(FundPlanSystem system, Report changeReport) {
        // Export counterpart used when presetting or initialising execution deviation analysis.
        return new ReportPlanExecutorOfExport(system, changeReport);
    }

    /**
     * 周期类报表导出预置/初始化
     * @param system    资金计划体系
     * @param changeReport  报表
     * @return  处理器
     */
    public static IReportDataProcessExecutor getSumPlanReportExecutorOfExport(FundPlanSystem system, Report changeReport, List<Long> pageDims) {
        // Export counterpart for periodic reports; page dimensions restrict what is exported.
        return new SumPlanReportExecutorOfExport(system, changeReport, pageDims);
    }

    /**
     * 收付资金支持查询分析导出预置/初始化
     * @param system    资金计划体系
     * @param changeReport  分析报表
     * @return  处理器
     */
    public static IReportDataProcessExecutor getAnalysisReportMuiExecutorOfExport(FundPlanSystem system, Report changeReport, AnalysisHeader header) {
        // Export counterpart of getAnalysisReportMuiExecutor; the analysis header carries the
        // query conditions.
        return new AnalysisReportMuiExecutorOfExport(system, changeReport, header);
    }

    /**
     * 头寸分析导出预置/初始化时调用
     * @param system    资金计划体系
     * @param changeReport  头寸分析报表
     * @param header    查询条件
     * @return  处理器
     */
    public static IReportDataProcessExecutor getAnalysisReportPositionExecutorOfExport(FundPlanSystem system, Report changeReport, PeriodStartBalance balanceResult, AnalysisHeader header) {
        // Export counterpart of getAnalysisReportPositionExecutor; it needs both the period-start
        // balance and the header.
        return new AnalysisReportPositionExecutorOfExport(system, changeReport, balanceResult, header);
    }

    /**
     * 执行偏差取数导出预置/初始化
     * @param system 体系
     * @param analysisReport 分析报表
     * @return 处理器
     */
    public static IReportDataProcessExecutor getAnalysisReportPlanExecExecutorOfExport(FundPlanSystem system, Report analysisReport,AnalysisHeader header) {
        // Export counterpart of getAnalysisReportPlanExecExecutor, taking the analysis header as
        // well.
        return new AnalysisReportPlanExecExecutorOfExport(system, analysisReport,header);
    }

    public static IReportDataProcessExecutor getAnalysisReportExecutorOfExport(FundPlanSystem system, Report analysisReport,AnalysisHeader header) {
        // Generic analysis-report export executor built from system, report and header.
        return new AnalysisReportExecutorOfExport(system, analysisReport,header);
    }

    /**
     * 获取周期类执行执行器
     * @param system 资金计划体系
     * @param sumPlanReport    周期类报表
     * @return  周期类执行器
     */
    public static IReportDataProcessExecutor getSumPlanReportExecExecutor(FundPlanSystem system, SumPlanReport sumPlanReport) {
        // Periodic plan executor without page dimensions.
        return new SumPlanReportExecutor(system, sumPlanReport);
    }

    /**
     * 获取周期类执行执行器
     * @param system 资金计划体系
     * @param sumPlanReport    周期类报表
     * @return  周期类执行器
     */
    public static IReportDataProcessExecutor getSumPlanReportExecExecutor(FundPlanSystem system, SumPlanReport sumPlanReport, List<Long> pageDims) {
        // Periodic plan executor restricted to the given page dimensions.
        return new SumPlanReportExecutor(system, sumPlanReport, pageDims);
    }

    /**
     * 获取分析报表执行器
     * @param system 资金计划体系
     * @param report    报表
     * @return  执行器
     */
    public static IReportDataProcessExecutor getSumPlanReportExecExecutor(FundPlanSystem system, Report report) {
        // Despite sharing the name of the two overloads above, this one returns an
        // AnalysisReportExecutor; which overload runs is decided at compile time by the static
        // type of the second argument.
        return new AnalysisReportExecutor(system, report);
    }


    /**
     * 导入报表数据
     */
    public static IReportDataProcessExecutor getReportDataExecutorOfImport(FundPlanSystem system, Report report) {
        // Executor used when importing report data.
        return new ReportDataExecutorOfImport(system, report);
    }

    /**
     * 导出报表模板
     */
    public static IReportDataProcessExecutor getReportTemplExecutorOfExport(FundPlanSystem system, Report report) {
        // Executor used when exporting a report template.
        return new ReportTemplExecutorOfExport(system, report);
    }



    /**
     * 获取综合分析报表处理页面的执行器
     * @param system    体系
     * @param report    分析报表
     * @return  处理器
     */
    public static IReportDataProcessExecutor getSynthesisAnalysisReportExecutor(FundPlanSystem system, Report report) {
        // Actions are added in this order: synthesis template, report structure, detail total
        // rows, synthesis data, period start/end summary formulas wrapping a detail formula
        // action, analysis formulas, then default data processing.
        return new ReportBaseExecutor
                .ExecutorBuilder()
                .addAction(new SynthesisReportTemplateBuildAction(system, report))
                .addAction(new ReportStructBuildAction(system, report))
                .addAction(new DetailTotalRowBuildAction(system, report))
                .addAction(new SynthesisReportDataProcessAction(system, report))
                .addAction(new PeriodStartEndSummaryFormulaDataProcessAction(new DetailReportFormulaProcessAction(system, report)))
                .addAction(new AnalysisFormulaProcessAction(system, report))
                .addAction(new ReportDataDefaultProcessAction()).build();
    }


    /**
     * 获取资金计划查询分析页面的执行器
     * @param system    体系
     * @param report    分析报表
     * @return  处理器
     */
    public static IReportDataProcessExecutor getReportPlanSearchAnalyseExecutor(FundPlanSystem system, Report report) {
        // Same chain as getSynthesisAnalysisReportExecutor except that the template comes from
        // ReportTemplateBuildV2Action and the period start/end summary action is built from the
        // system and report directly, not around a DetailReportFormulaProcessAction.
        return new ReportBaseExecutor
                .ExecutorBuilder()
                .addAction(new ReportTemplateBuildV2Action(system, report))
                .addAction(new ReportStructBuildAction(system, report))
                .addAction(new DetailTotalRowBuildAction(system, report))
                .addAction(new SynthesisReportDataProcessAction(system, report))
                .addAction(new PeriodStartEndSummaryFormulaDataProcessAction(system, report))
                .addAction(new AnalysisFormulaProcessAction(system, report))
                .addAction(new ReportDataDefaultProcessAction()).build();
    }

    /**
     * 导出综合分析报表处理页面的执行器
     * @param system    体系
     * @param report    分析报表
     * @return  处理器
     */
    public static IReportDataProcessExecutor getSynthesisAnalysisReportExecutorForExport(FundPlanSystem system, Report report , AnalysisHeader header) {
        // Builds exactly the same action chain as getSynthesisAnalysisReportExecutor; the header
        // argument is not handed to any action.
        return new ReportBaseExecutor
                .ExecutorBuilder()
                .addAction(new SynthesisReportTemplateBuildAction(system, report))
                .addAction(new ReportStructBuildAction(system, report))
                .addAction(new DetailTotalRowBuildAction(system, report))
                .addAction(new SynthesisReportDataProcessAction(system, report))
                .addAction(new PeriodStartEndSummaryFormulaDataProcessAction(new DetailReportFormulaProcessAction(system, report)))
                .addAction(new AnalysisFormulaProcessAction(system, report))
                .addAction(new ReportDataDefaultProcessAction()).build();
    }
}

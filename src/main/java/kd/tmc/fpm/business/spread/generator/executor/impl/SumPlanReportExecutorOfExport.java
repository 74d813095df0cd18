/*
 * Builds and runs the summary-analysis report chain used when exporting cells. It matches the
 * interactive summary executor up to the formula step: template, structure, factory-chosen data
 * action, then period start/end formulas. It then ends with ReportDataUnAbleAllDataProcessAction
 * instead of the reference-cell and cell-disable steps. Only a paged constructor exists, but a
 * null pageDimS still builds the full structure.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.factory.ReportDataProcessActionFactory;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataUnAbleAllDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

/**
 * 汇总分析报表的处理执行器-专供导出单元格使用
 */
public class SumPlanReportExecutorOfExport implements IReportDataProcessExecutor {
    private List<IReportDataProcessAction> actionList;

    public SumPlanReportExecutorOfExport(FundPlanSystem system, ReportDataSource report, List<Long> pageDimS) {
        initActions(system, report, pageDimS);
    }

    /**
     * A null pageDimS builds the whole structure; otherwise it is built by the given page
     * dimension ids.
     */
    private void initActions(FundPlanSystem system, ReportDataSource report,List<Long> pageDimS){
        actionList = new ArrayList<>(5);
        actionList.add(new ReportTemplateBuildV2Action(system, report));
        Integer pageIndex=null;
        if(pageDimS == null){
            actionList.add(new ReportStructBuildAction(system, report));
        } else if(pageDimS != null){//按页维度构建
            actionList.add(new ReportStructBuildAction(system, report,pageDimS));
        } else {
            actionList.add(new ReportStructBuildAction(system, report,pageIndex));
        }
        actionList.add(ReportDataProcessActionFactory.getReportDataProcessAction(report,system));
        actionList.add(new PeriodStartEndSummaryFormulaDataProcessAction(system,report));
        // The final step takes neither system nor report and runs after the formula step, so it
        // sees data and formulas already filled in.
        actionList.add(new ReportDataUnAbleAllDataProcessAction());
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        // Actions run in list order on the same model with no error handling.
        for(IReportDataProcessAction iReportDataProcessAction : actionList){
            iReportDataProcessAction.execute(reportModel);
        }
    }
}

/*
 * Assembles and runs the processing chain for a summary-analysis report. The data step is whatever
 * ReportDataProcessActionFactory returns for this report and system. The other steps are fixed:
 * template, structure, period start/end formulas, the reference-cell step, and a final
 * DataCellDisableAction. Each action is run in order on the same report model, with no tracing.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.factory.ReportDataProcessActionFactory;
import kd.tmc.fpm.business.spread.generator.actions.impl.DataCellDisableAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReferenceReportNotExistsLockReferenceCellAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

/**
 * 汇总分析报表的处理执行器
 */
public class SumPlanReportExecutor implements IReportDataProcessExecutor {
    private List<IReportDataProcessAction> actionList;

    public SumPlanReportExecutor(FundPlanSystem system, ReportDataSource report) {
        initActions(system, report, null);
    }

    public SumPlanReportExecutor(FundPlanSystem system, ReportDataSource report, List<Long> pageDimS) {
        initActions(system, report, pageDimS);
    }

    /**
     * A null pageDimS builds the full structure; a non-null list builds it by those page dimension
     * ids.
     */
    private void initActions(FundPlanSystem system, ReportDataSource report, List<Long> pageDimS) {
        actionList = new ArrayList<>(5);
        Integer pageIndex = null;
        actionList.add(new ReportTemplateBuildV2Action(system, report));

        if (pageDimS == null) {
            actionList.add(new ReportStructBuildAction(system, report));
        } else if (pageDimS != null) {//按页维度构建
            actionList.add(new ReportStructBuildAction(system, report, pageDimS));
        } else {
            actionList.add(new ReportStructBuildAction(system, report, pageIndex));
        }
        // Chosen per report by the factory rather than fixed, so summary reports can use a
        // different data action from the detail executors.
        actionList.add(ReportDataProcessActionFactory.getReportDataProcessAction(report, system));
        actionList.add(new PeriodStartEndSummaryFormulaDataProcessAction(system, report));
        actionList.add(new ReferenceReportNotExistsLockReferenceCellAction(report));

        // Appended last, after every data and formula step, so it works on the filled model.
        actionList.add(new DataCellDisableAction());
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        // Runs sequentially; an exception from any action stops the chain.
        for (IReportDataProcessAction iReportDataProcessAction : actionList) {
            iReportDataProcessAction.execute(reportModel);
        }
    }
}

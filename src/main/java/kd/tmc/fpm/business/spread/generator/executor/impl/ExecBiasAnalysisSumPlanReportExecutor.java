/*
 * Builds a fixed six-step chain once, at construction, and runs it in list order on a ReportModel.
 * Its first three steps match ExecBiasAnalysisDataProcessExecutor, including the split structure
 * build and ReportDataProcessV2Action with a true flag. The period summary action differs: it has
 * setForceDisposeFormulaAndSummary set to FALSE. The chain ends with two locking steps, one for
 * reference cells and one for formula value cells, instead of ExecBiasExtProcessAction.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DataCellDisableAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReferenceReportNotExistsLockReferenceCellAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessV2Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructSplitBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

/**
 * 执行偏差角度，以及汇总方案FIX报表使用的处理器
 */
public class ExecBiasAnalysisSumPlanReportExecutor implements IReportDataProcessExecutor {

    private List<IReportDataProcessAction> actionList;

    /**
     * Same as passing null page dimensions, so the structure step uses its two-argument
     * constructor.
     */
    public ExecBiasAnalysisSumPlanReportExecutor(FundPlanSystem system, ReportDataSource report) {
        this.initActions(system, report, null);
    }

    /**
     * A non-null pageDimS, even an empty list, goes to the three-argument
     * ReportStructSplitBuildAction.
     */
    public ExecBiasAnalysisSumPlanReportExecutor(FundPlanSystem system, ReportDataSource report, List<Long> pageDimS) {
        this.initActions(system, report, pageDimS);
    }

    private void initActions(FundPlanSystem system, ReportDataSource report, List<Long> pageDimS) {
        this.actionList = new ArrayList<>(5);
        Integer pageIndex = null;
        //初始化表样
        this.actionList.add(new ReportTemplateBuildV2Action(system, report));
        //构建表模型
        if (pageDimS == null) {
            this.actionList.add(new ReportStructSplitBuildAction(system, report));
        } else {
            this.actionList.add(new ReportStructSplitBuildAction(system, report, pageDimS));
        }
        //数据处理
        this.actionList.add(new ReportDataProcessV2Action(system, report, true));
        //期初、期末金额汇总和公式计算
        PeriodStartEndSummaryFormulaDataProcessAction periodStartEndAction = new PeriodStartEndSummaryFormulaDataProcessAction(system, report);
        // The flag is set on the instance before it joins the chain. Among these executors, this
        // is the only place the flag is set, and it is set to FALSE.
        periodStartEndAction.setForceDisposeFormulaAndSummary(Boolean.FALSE);
        this.actionList.add(periodStartEndAction);
        //引用报表数据不存在的单元格锁定
        this.actionList.add(new ReferenceReportNotExistsLockReferenceCellAction(report));
        //禁录公式类型的值单元格
        this.actionList.add(new DataCellDisableAction());
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        // The two locking steps run only after every earlier step has finished. An exception from
        // any action stops the loop.
        for (IReportDataProcessAction iReportDataProcessAction : this.actionList) {
            iReportDataProcessAction.execute(reportModel);
        }
    }
}

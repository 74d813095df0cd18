/*
 * Builds the same five-step chain as AnalysisReportPlanExecExecutor, with the same actions, order
 * and arguments, and runs it on a ReportModel in list order on each executeAction call. Data
 * processing is always ReportDataProcessFixAction. One
 * PeriodStartEndSummaryFormulaDataProcessAction made from system and report follows it, and the
 * default no-authorization/no-data pass comes last.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessFixAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

public class AnalysisReportPlanExecExecutorOfExport implements IReportDataProcessExecutor {

    /**
     * Five actions in run order, filled once during construction.
     */
    private List<IReportDataProcessAction> actionList;

    /**
     * The chain is fixed here, and every action is created before any model is processed.
     */
    public AnalysisReportPlanExecExecutorOfExport(FundPlanSystem system, ReportDataSource report, AnalysisHeader headerInfo){
        this.initActions(system, report, headerInfo);
    }

    private void initActions(FundPlanSystem system, ReportDataSource report, AnalysisHeader headerInfo) {
        this.actionList = new ArrayList<>(4);
        //用于标识两个水平位置分别展示什么维度，可以不指定，默认如下
        List<DimensionType> levelShowList = new ArrayList<>();
        // The template builder receives this order, SUBJECTS then ORG, unchanged.
        levelShowList.add(DimensionType.SUBJECTS);
        levelShowList.add(DimensionType.ORG);

        this.actionList.add(new ReportTemplateBuildV2Action(system, report, levelShowList));
        //构建取数/追加模式的表头，行合计模式的单位维度
        this.actionList.add(new ReportStructBuildAction(system, report));
        //数据处理
        this.actionList.add(new ReportDataProcessFixAction(system, report));

        //金额汇总，公式计算
        this.actionList.add(new PeriodStartEndSummaryFormulaDataProcessAction(system, report));
        //无授权和无数据处理
        this.actionList.add(new ReportDataDefaultProcessAction());
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        // Runs each action once on the shared model with no catch, so an exception skips all later
        // actions and reaches the caller.
        for(IReportDataProcessAction iReportDataProcessAction: this.actionList){
            iReportDataProcessAction.execute(reportModel);
        }
    }
}

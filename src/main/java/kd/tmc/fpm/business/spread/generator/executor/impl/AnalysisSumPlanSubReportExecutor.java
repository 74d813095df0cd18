/*
 * Builds a fixed five-step chain once, at construction, and runs it on a ReportModel in list order
 * each time executeAction is called. Its actions, order and arguments match
 * AnalysisReportPlanExecExecutor. The chain is template and structure building, then
 * ReportDataProcessFixAction, then one PeriodStartEndSummaryFormulaDataProcessAction made from
 * system and report. The default no-authorization/no-data pass comes last, so it runs after all
 * the others.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessFixAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

public class AnalysisSumPlanSubReportExecutor implements IReportDataProcessExecutor {

    /**
     * Five actions in run order. Only initActions sets them.
     */
    private List<IReportDataProcessAction> actionList;

    /**
     * All actions are created here from the given system and report.
     */
    public AnalysisSumPlanSubReportExecutor(FundPlanSystem system, ReportDataSource report){
        this.initActions(system, report);
    }

    private void initActions(FundPlanSystem system, ReportDataSource report) {
        this.actionList = new ArrayList<>(4);
        //用于标识两个水平位置分别展示什么维度，可以不指定，默认如下
        List<DimensionType> levelShowList = new ArrayList<>();
        // The template builder receives this list unchanged, SUBJECTS before ORG.
        levelShowList.add(DimensionType.SUBJECTS);
        levelShowList.add(DimensionType.ORG);

        this.actionList.add(new ReportTemplateBuildV2Action(system, report, levelShowList));
        //构建表头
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
        // Each action sees the model as the earlier ones left it. An exception stops the loop.
        for(IReportDataProcessAction iReportDataProcessAction: this.actionList){
            iReportDataProcessAction.execute(reportModel);
        }
    }
}

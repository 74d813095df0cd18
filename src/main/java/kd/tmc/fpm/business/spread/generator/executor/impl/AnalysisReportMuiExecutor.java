/*
 * Builds a fixed six-step action chain once, at construction, and runs it in order on a
 * ReportModel whenever executeAction is called. Unlike AnalysisReportExecutorOfExport, this chain
 * always uses ReportDataProcessFixAction for data, whatever the template type. Summing and formula
 * calculation are two separate MultiSum actions rather than one period action. Every action gets
 * the same system and report and sees the model as earlier steps left it.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.MultiSumFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.MultiSumReportSummaryProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessFixAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

public class AnalysisReportMuiExecutor implements IReportDataProcessExecutor {

    /**
     * Run order of the chain. Only initActions sets it.
     */
    private List<IReportDataProcessAction> actionList;

    public AnalysisReportMuiExecutor(FundPlanSystem system, ReportDataSource report){
        this.initActions(system, report);
    }

    /**
     * The summary action is added before formula calculation. The default no-authorization/no-data
     * pass is added last, so it runs after both.
     */
    private void initActions(FundPlanSystem system, ReportDataSource report) {
        this.actionList = new ArrayList<>(4);
        //用于标识两个水平位置分别展示什么维度，可以不指定，默认如下
        List<DimensionType> levelShowList = new ArrayList<>();
        // The template builder receives this order, SUBJECTS before ORG.
        levelShowList.add(DimensionType.SUBJECTS);
        levelShowList.add(DimensionType.ORG);
        this.actionList.add(new ReportTemplateBuildV2Action(system, report, levelShowList));
        //构建取数/追加模式的表头，行合计模式的单位维度
        this.actionList.add(new ReportStructBuildAction(system, report));
        //数据处理
        this.actionList.add(new ReportDataProcessFixAction(system, report));
        //金额汇总
        this.actionList.add(new MultiSumReportSummaryProcessAction(system, report));
        //公式计算
        this.actionList.add(new MultiSumFormulaProcessAction(system, report));
        //无授权和无数据处理
        this.actionList.add(new ReportDataDefaultProcessAction());
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        // Each action runs once per call on the same model. An exception stops the remaining
        // actions.
        for(IReportDataProcessAction iReportDataProcessAction: this.actionList){
            iReportDataProcessAction.execute(reportModel);
        }
    }
}

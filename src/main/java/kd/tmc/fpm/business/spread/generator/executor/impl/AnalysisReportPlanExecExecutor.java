/*
 * Builds a fixed five-step chain once, at construction, and runs it in list order on a ReportModel
 * each time executeAction is called. Data processing is always ReportDataProcessFixAction. Summary
 * and formula work is a single PeriodStartEndSummaryFormulaDataProcessAction built directly from
 * system and report, with no wrapped formula action. The default no-authorization/no-data pass is
 * added last, so it sees the model after every other step.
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

public class AnalysisReportPlanExecExecutor implements IReportDataProcessExecutor {

    /**
     * Five actions in run order. Only initActions sets them.
     */
    private List<IReportDataProcessAction> actionList;

    /**
     * All actions are created here from the given system and report.
     */
    public AnalysisReportPlanExecExecutor(FundPlanSystem system, ReportDataSource report){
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
        // Actions run one after another on the same model. An exception from one action stops the
        // actions after it.
        for(IReportDataProcessAction iReportDataProcessAction: this.actionList){
            iReportDataProcessAction.execute(reportModel);
        }
    }
}

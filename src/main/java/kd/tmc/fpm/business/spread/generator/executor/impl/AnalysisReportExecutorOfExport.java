/*
 * Creates a fixed chain of six report actions once, at construction, and runs that chain on a
 * ReportModel each time executeAction is called. Every action that takes the system and report
 * gets the same pair, and all actions work on one shared model, so each step sees what the earlier
 * steps left there. The data-processing step is the only one chosen at run time, and it depends on
 * the template type. The period summary step wraps a DetailReportFormulaProcessAction.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailReportFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailTotalRowBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessDetailAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessFixAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

public class AnalysisReportExecutorOfExport implements IReportDataProcessExecutor {

    /**
     * Actions in run order. Only initActions fills this list, and nothing in this class changes it
     * afterward.
     */
    private List<IReportDataProcessAction> actionList;

    /**
     * Every action is created here, so the report's template must be readable when the executor is
     * built, not just when it runs.
     */
    public AnalysisReportExecutorOfExport(FundPlanSystem system, ReportDataSource report, AnalysisHeader headerInfo){
        this.initActions(system, report, headerInfo);
    }

    private void initActions(FundPlanSystem system, ReportDataSource report, AnalysisHeader header) {
        this.actionList = new ArrayList<>(4);
        //用于标识两个水平位置分别展示什么维度，可以不指定，默认如下
        List<DimensionType> levelShowList = new ArrayList<>();
        // The template builder receives this list unchanged, with SUBJECTS first and ORG second.
        levelShowList.add(DimensionType.SUBJECTS);
        levelShowList.add(DimensionType.ORG);

        this.actionList.add(new ReportTemplateBuildV2Action(system, report, levelShowList));
        //构建取数/追加模式的表头，行合计模式的单位维度
        this.actionList.add(new ReportStructBuildAction(system, report));
        //有合计模式的行维度才需要
        this.actionList.add(new DetailTotalRowBuildAction(system, report));
        //数据处理
        this.actionList.add(getIReportDataProcessAction(system, report));
        //期初、期末金额汇总和公式计算
        this.actionList.add(new PeriodStartEndSummaryFormulaDataProcessAction(
                    new DetailReportFormulaProcessAction(system, report)));
        //无授权和无数据处理
        this.actionList.add(new ReportDataDefaultProcessAction());
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        // Runs the actions in list order with no catch, so an exception in one action skips every
        // later action and reaches the caller.
        for(IReportDataProcessAction iReportDataProcessAction: this.actionList){
            iReportDataProcessAction.execute(reportModel);
        }
    }

    /**
     * A DETAIL template gets ReportDataProcessDetailAction. Any other type, including null, falls
     * to the else branch and gets ReportDataProcessFixAction. If report.getTemplate() returns
     * null, a NullPointerException is thrown during construction.
     */
    private IReportDataProcessAction getIReportDataProcessAction(FundPlanSystem system, ReportDataSource report) {
        TemplateType templateType = report.getTemplate().getTemplateType();
        if(templateType == TemplateType.DETAIL){
            return new ReportDataProcessDetailAction(system, report);
        }else{
            return new ReportDataProcessFixAction(system, report);
        }
    }
}

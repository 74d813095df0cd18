/*
 * Builds a fixed five-step chain once, at construction, and runs it in list order on a ReportModel
 * inside one trace span. It differs from the analysis executors in four ways. The template builder
 * gets no level list, and structure comes from ReportStructSplitBuildAction. Data processing is
 * ReportDataProcessV2Action with a true flag, and the chain ends with ExecBiasExtProcessAction
 * instead of a default no-data pass.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ExecBiasExtProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessV2Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructSplitBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

/**
 * 执行偏差角度，以及汇总方案FIX报表使用的处理器
 */
public class ExecBiasAnalysisDataProcessExecutor implements IReportDataProcessExecutor {

    /**
     * Five actions in run order, filled once during construction.
     */
    private List<IReportDataProcessAction> actionList;

    public ExecBiasAnalysisDataProcessExecutor(FundPlanSystem system, ReportDataSource report, List<Long> pageDimS){
        this.initActions(system, report, pageDimS);
    }

    /**
     * pageDimS picks the structure constructor. A null value uses the two-argument form. Any
     * non-null list, even an empty one, goes to the three-argument form.
     */
    private void initActions(FundPlanSystem system, ReportDataSource report, List<Long> pageDimS) {
        this.actionList = new ArrayList<>(5);
        //初始化表样
        this.actionList.add(new ReportTemplateBuildV2Action(system, report));
        //构建表模型
        if(pageDimS==null){
            this.actionList.add(new ReportStructSplitBuildAction(system, report));
        }else {
            this.actionList.add(new ReportStructSplitBuildAction(system, report, pageDimS));
        }
        //数据处理
        this.actionList.add(new ReportDataProcessV2Action(system, report,true));
        //期初、期末金额汇总和公式计算
        this.actionList.add(new PeriodStartEndSummaryFormulaDataProcessAction(system,report));
        //生成执行偏差期初期末及其差异的数据列
        this.actionList.add(new ExecBiasExtProcessAction());
    }

    @Override
    public void executeAction(ReportModel reportModel) {

        // The span is named after this class, and try-with-resources closes it even if an action
        // throws.
        try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(ExecBiasAnalysisDataProcessExecutor.class.getSimpleName())){
            for(IReportDataProcessAction iReportDataProcessAction: this.actionList){
                // The tag is added before the action runs. If an action throws, the last tag on
                // the span names that action.
                span.addTag(iReportDataProcessAction.getClass().getSimpleName());
                iReportDataProcessAction.execute(reportModel);
            }
        }

    }
}

/*
 * Runs a five-step action chain over a report model for export: template, full structure, detail
 * total rows, data, then one formula step. Unlike the paged executor it has no tracing, no paging
 * and no reference-cell step. The formula step is picked once, at construction, from the report's
 * template type.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailReportFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailTotalRowBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessV2Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

/**
 * 分录报表数据处理执行器-导出使用
 */
public class ReportPlanExecutorOfExport implements IReportDataProcessExecutor {

    /**
     * Built once in the constructor, so the formula action stays as chosen then, whatever the
     * template later holds.
     */
    private List<IReportDataProcessAction> actionList;

    public ReportPlanExecutorOfExport(FundPlanSystem system, ReportDataSource report) {
        initActions(system, report);
    }

    private void initActions(FundPlanSystem system, ReportDataSource report){
        actionList = new ArrayList<>(5);
        actionList.add(new ReportTemplateBuildV2Action(system, report));
        actionList.add(new ReportStructBuildAction(system, report));
        actionList.add(new DetailTotalRowBuildAction(system, report));
        actionList.add(new ReportDataProcessV2Action(system, report, true));
        actionList.add(getFormulaProcessAction(system,report));
    }


    @Override
    public void executeAction(ReportModel reportModel) {
        // Actions run one after another on the same model; an exception from one stops the rest,
        // since nothing is caught here.
        for(IReportDataProcessAction iReportDataProcessAction : actionList){
            iReportDataProcessAction.execute(reportModel);
        }
    }

    /**
     * A DETAIL template gets the detail formula action; any other template type, null included,
     * gets the period start/end summary action. report.getTemplate() must not be null or this
     * throws.
     */
    private IReportDataProcessAction getFormulaProcessAction(FundPlanSystem system, ReportDataSource report){
        TemplateType templateType = report.getTemplate().getTemplateType();
        if(templateType == TemplateType.DETAIL){
            return new DetailReportFormulaProcessAction(system,report);
        } else {
            return new PeriodStartEndSummaryFormulaDataProcessAction(system,report);
        }
    }
}

/*
 * Builds the fixed action list that the base executor runs in order over a report model. The data
 * step fills only computed models that the template and structure steps have already put in place,
 * so those steps must precede it.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.Arrays;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailReportFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailTotalRowBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessV2Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;

/**
 * The template, the structure, the total rows, the data, the formulas, then the defaults.
 */
public class ReportTemplateProcessExecutor extends ReportBaseExecutor {

    public ReportTemplateProcessExecutor(FundPlanSystem system, ReportDataSource report) {
        // Metric values are on, so in a detail template the metric columns show their metric's
        // amount, read by the sum-report service when the source is a SumPlanReport. The detail
        // formula action runs inside the period start and end summary action.
        setActionList(Arrays.asList(
                new ReportTemplateBuildV2Action(system, report),
                new ReportStructBuildAction(system, report),
                new DetailTotalRowBuildAction(system, report),
                new ReportDataProcessV2Action(system, report, true),
                new PeriodStartEndSummaryFormulaDataProcessAction(new DetailReportFormulaProcessAction(system, report)),
                new ReportDataDefaultProcessAction()));
    }
}

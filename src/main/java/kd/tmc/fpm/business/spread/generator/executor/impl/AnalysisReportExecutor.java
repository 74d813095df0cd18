/*
 * Sets a fixed six-step chain for an analysis report. The template shows subjects, then orgs,
 * level by level. The data action is the one the factory picks for this report and system. The
 * detail formulas run inside the period start and end summary action, and the defaults come last.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.Arrays;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.spread.generator.actions.factory.ReportDataProcessActionFactory;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailReportFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailTotalRowBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;

/**
 * As its export counterpart; subjects and orgs are shown level by level.
 */
public class AnalysisReportExecutor extends ReportBaseExecutor {

    public AnalysisReportExecutor(FundPlanSystem system, ReportDataSource report) {
        // Arrays.asList returns a fixed-size list; the factory picks the data action once, while
        // the executor is built.
        setActionList(Arrays.asList(
                new ReportTemplateBuildV2Action(system, report, Arrays.asList(DimensionType.SUBJECTS, DimensionType.ORG)),
                new ReportStructBuildAction(system, report),
                new DetailTotalRowBuildAction(system, report),
                ReportDataProcessActionFactory.getReportDataProcessAction(report, system),
                new PeriodStartEndSummaryFormulaDataProcessAction(new DetailReportFormulaProcessAction(system, report)),
                new ReportDataDefaultProcessAction()));
    }
}

/*
 * Builds the position analysis chain in a static helper, so the export subclass can reuse the same
 * six actions and append to them. Fixed-template data goes in before the summaries and defaults.
 * Only the last action receives the opening balance result.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PositionBalanceProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessFixAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;

/**
 * The template (subjects, then orgs, level by level), the structure, the
 * data, the opening and closing summaries and formulas, the defaults, then the
 * opening and closing balance rows.
 */
public class AnalysisReportPositionExecutor extends ReportBaseExecutor {

    public AnalysisReportPositionExecutor(FundPlanSystem system, ReportDataSource report, PeriodStartBalance balanceResult) {
        // No action but the last one uses the balance result.
        setActionList(positionActions(system, report, balanceResult));
    }

    /**
     * Package-private and static, so the export subclass can call it; each call returns a new
     * ArrayList that the caller may extend.
     */
    static List<IReportDataProcessAction> positionActions(FundPlanSystem system, ReportDataSource report, PeriodStartBalance balanceResult) {
        // Capacity six matches the actions added here; an append by a subclass just grows the
        // list.
        List<IReportDataProcessAction> actionList = new ArrayList<>(6);
        actionList.add(new ReportTemplateBuildV2Action(system, report, Arrays.asList(DimensionType.SUBJECTS, DimensionType.ORG)));
        actionList.add(new ReportStructBuildAction(system, report));
        actionList.add(new ReportDataProcessFixAction(system, report));
        // Here the summary action takes the system and report itself, not a wrapped formula action
        // as in the other chains.
        actionList.add(new PeriodStartEndSummaryFormulaDataProcessAction(system, report));
        actionList.add(new ReportDataDefaultProcessAction());
        actionList.add(new PositionBalanceProcessAction(system, report, balanceResult));
        return actionList;
    }
}

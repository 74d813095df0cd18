/*
 * Builds the action chain for a plan change report and hands it to the base executor, which runs
 * the actions over a report model in list order. Each action works on what the earlier ones left
 * in the model. The data action only fills the computed models already present, so it must follow
 * the building actions, and the formula and lock actions come after the data they refer to.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailTotalRowBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PlanChangeFormulaProcessV3Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.PlanChangeSpecialAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReferenceReportNotExistsLockReferenceCellAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessV2Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructSplitBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTplVimDimBuildV2Action;

/**
 * The template (a detail template with its adjust columns), the structure (of the given page
 * dimensions, or all), the total rows, the data, the check/current/adjust amount columns, the plan
 * change formulas, then the locking of reference cells.
 */
public class AdjustReportPlanExecutor extends ReportBaseExecutor {

    public AdjustReportPlanExecutor(FundPlanSystem system, PlanChangeReport changeReport) {
        // A null page dimension list selects the structure action's two-argument constructor.
        this(system, changeReport, null);
    }

    public AdjustReportPlanExecutor(FundPlanSystem system, PlanChangeReport changeReport, List<Long> pageDims) {
        // Sized for the eight actions added below.
        List<IReportDataProcessAction> actionList = new ArrayList<>(8);
        actionList.add(new ReportTemplateBuildV2Action(system, changeReport));
        actionList.add(new ReportTplVimDimBuildV2Action(system, changeReport));
        actionList.add(pageDims == null ? new ReportStructSplitBuildAction(system, changeReport)
                : new ReportStructSplitBuildAction(system, changeReport, pageDims));
        actionList.add(new DetailTotalRowBuildAction(system, changeReport));
        // Metric values on, so metric columns of a detail template show their metric's amount.
        actionList.add(new ReportDataProcessV2Action(system, changeReport, true));
        actionList.add(new PlanChangeSpecialAction(system, changeReport));
        // The plan change formula action is wrapped by the period start and end summary action,
        // not added on its own.
        actionList.add(new PeriodStartEndSummaryFormulaDataProcessAction(new PlanChangeFormulaProcessV3Action(system, changeReport)));
        // Runs last, after the formulas are in place.
        actionList.add(new ReferenceReportNotExistsLockReferenceCellAction(changeReport));
        setActionList(actionList);
    }
}

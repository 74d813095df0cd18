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
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessFixAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;

/**
 * The template (subjects, then orgs, level by level), the structure, the
 * data, the opening and closing summaries and formulas, then the defaults.
 */
public class AnalysisReportPositionExecutor extends ReportBaseExecutor {

    /**
     * The opening balance of the position analysis.
     */
    private final PeriodStartBalance balanceResult;

    public AnalysisReportPositionExecutor(FundPlanSystem system, ReportDataSource report, PeriodStartBalance balanceResult) {
        this.balanceResult = balanceResult;
        setActionList(positionActions(system, report));
    }

    static List<IReportDataProcessAction> positionActions(FundPlanSystem system, ReportDataSource report) {
        List<IReportDataProcessAction> actionList = new ArrayList<>(6);
        actionList.add(new ReportTemplateBuildV2Action(system, report, Arrays.asList(DimensionType.SUBJECTS, DimensionType.ORG)));
        actionList.add(new ReportStructBuildAction(system, report));
        actionList.add(new ReportDataProcessFixAction(system, report));
        actionList.add(new PeriodStartEndSummaryFormulaDataProcessAction(system, report));
        actionList.add(new ReportDataDefaultProcessAction());
        return actionList;
    }
}

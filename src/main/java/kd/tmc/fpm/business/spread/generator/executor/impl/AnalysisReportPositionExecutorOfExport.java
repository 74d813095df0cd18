/*
 * Runs the position analysis chain with one more action at the end, which writes the query
 * condition header for export.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.FundPosFormsExportAction;

/**
 * As the position analysis, then the header of the query conditions above the
 * sheet.
 */
public class AnalysisReportPositionExecutorOfExport extends AnalysisReportPositionExecutor {

    public AnalysisReportPositionExecutorOfExport(FundPlanSystem system, ReportDataSource report, PeriodStartBalance balanceResult,
            AnalysisHeader header) {
        // The super constructor already sets the six-action list; the list set below replaces it.
        super(system, report, balanceResult);
        // A fresh list from the helper, so adding the header action leaves the parent's list as it
        // was.
        List<IReportDataProcessAction> actionList = positionActions(system, report, balanceResult);
        actionList.add(new FundPosFormsExportAction(header, system));
        setActionList(actionList);
    }
}

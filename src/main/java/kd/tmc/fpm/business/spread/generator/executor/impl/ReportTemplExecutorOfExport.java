/*
 * Sets a five-step chain that builds an export template sheet. Unlike the analysis chains, it has
 * no data, summary or default action.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.Arrays;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailTotalRowBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ExportDetailReportFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ExportTemplateBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportFormHeaderImportAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;

/**
 * The export template, the structure and total rows, the import header rows
 * above them, then the formulas on the shifted rows.
 */
public class ReportTemplExecutorOfExport extends ReportBaseExecutor {

    public ReportTemplExecutorOfExport(FundPlanSystem system, ReportDataSource report) {
        // Order matters here. The header rows come after the structure and total rows they sit
        // above. The formula action runs last, so it sees the final row places.
        setActionList(Arrays.asList(
                new ExportTemplateBuildAction(system, report),
                new ReportStructBuildAction(system, report),
                new DetailTotalRowBuildAction(system, report),
                new ReportFormHeaderImportAction(system, report),
                new ExportDetailReportFormulaProcessAction(system, report)));
    }
}

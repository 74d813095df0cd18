package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.Arrays;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailTotalRowBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ExportTemplateBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportFormHeaderImportAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;

/**
 * Builds the same layout as the exported template (template, structure, total
 * rows and header rows), so that the imported sheet's cells are found at the same places.
 */
public class ReportDataExecutorOfImport extends ReportBaseExecutor {

    public ReportDataExecutorOfImport(FundPlanSystem system, ReportDataSource report) {
        // Must match the first four actions of ReportTemplExecutorOfExport. Changing one layout
        // without the other puts imported cells in the wrong places.
        setActionList(Arrays.asList(
                new ExportTemplateBuildAction(system, report),
                new ReportStructBuildAction(system, report),
                new DetailTotalRowBuildAction(system, report),
                new ReportFormHeaderImportAction(system, report)));
    }
}

package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ImportDataContext;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportFormHeader;

/**
 * Reads imported sheet data into a report: the form headers and the offsets of the data area.
 */
public interface IReportImportDataService {

    List<ReportFormHeader> acquireHeader(Report report, FundPlanSystem system);

    /**
     * Columns before the data area, skipped when reading cells.
     */
    int getColOffset();

    /**
     * Rows before the data area, skipped in the same way.
     */
    int getRowOffset();

    void convertToReport(ImportDataContext context);
}

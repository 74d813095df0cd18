package kd.tmc.fpm.business.domain.model.sumplan;

import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * A report data row to be saved in the main entry of its report.
 */
public class MainEntryReportData extends ReportData {
    private static final long serialVersionUID = 1L;

    /**
     * A copy of the report data, keeping its id, to be saved in the main entry.
     */
    public MainEntryReportData(ReportData reportData) {
        super(reportData);
        // Sets the id explicitly, so this row carries the source row's id whatever
        // super(reportData) copies.
        setId(reportData.getId());
    }
}

package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

/**
 * A report data row to be saved as an entry, with the system of its template.
 */
public class EntryReportData implements Serializable {
    /**
     * Both fields are final, and the report data is held as passed, not copied.
     */
    private final Long systemId;
    private final ReportData reportData;

    public EntryReportData(Long systemId, ReportData reportData) {
        this.systemId = systemId;
        this.reportData = reportData;
    }

    public Long getSystemId() {
        return systemId;
    }

    public ReportData getReportData() {
        return reportData;
    }
}

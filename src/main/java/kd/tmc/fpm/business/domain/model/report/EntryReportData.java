package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

public class EntryReportData implements Serializable {
    private ReportData reportData;
    private Long systemId;

    public ReportData getReportData() {
        return reportData;
    }

    public Long getSystemId() {
        return systemId;
    }
}

package kd.tmc.fpm.business.domain.service.provider;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.model.report.Report;

/**
 * Parameter of the report data version provider: the report whose data versions are wanted.
 */
public class ReportDataVersionParam implements Serializable {

    /**
     * The report whose versions are read. The provider uses both its report data list and its
     * period member list.
     */
    private Report report;

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }
}

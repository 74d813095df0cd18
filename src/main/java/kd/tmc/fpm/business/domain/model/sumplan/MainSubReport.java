package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.Report;

/**
 * A main report with its child reports.
 */
public class MainSubReport implements Serializable {
    private Report mainReport;

    public Report getMainReport() {
        return mainReport;
    }

    private final List<Report> childReports = new ArrayList<>();

    public MainSubReport(Report mainReport) {
        this.mainReport = mainReport;
    }

    public void addChildReport(Report childReport) {
        childReports.add(childReport);
    }

    public List<Report> getChildReports() {
        return childReports;
    }

    /**
     * The ids of the main report and its child reports.
     */
    public List<Long> getReportIds() {
        List<Long> reportIds = new ArrayList<>(childReports.size() + 1);
        if (mainReport != null) {
            reportIds.add(mainReport.getId());
        }
        childReports.forEach(r -> reportIds.add(r.getId()));
        return reportIds;
    }
}

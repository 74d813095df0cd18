/*
 * Groups a main report with the child reports under it. The constructor fixes the main report,
 * children are only appended, and getReportIds flattens both into one id set.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.report.Report;

/**
 * A main report with its child reports.
 */
public class MainSubReport implements Serializable {
    private Report mainReport;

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
    public Set<Long> getReportIds() {
        // Insertion order keeps the main id first, then the child ids in the order they were
        // added; an id that repeats appears once.
        Set<Long> reportIds = new LinkedHashSet<>(childReports.size() + 1);
        // With a null main report the set holds child ids only.
        if (mainReport != null) {
            reportIds.add(mainReport.getId());
        }
        childReports.forEach(r -> reportIds.add(r.getId()));
        return reportIds;
    }

    public Report getMainReport() {
        return mainReport;
    }
}

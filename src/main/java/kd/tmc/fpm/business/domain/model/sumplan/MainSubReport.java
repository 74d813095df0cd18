package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.report.Report;

public class MainSubReport implements Serializable {
    private List<Report> childReports;
    private Object mainReport;
    private Set<Long> reportIds;

    public List<Report> getChildReports() {
        return childReports;
    }

    public Object getMainReport() {
        return mainReport;
    }

    public Set<Long> getReportIds() {
        return reportIds;
    }
}

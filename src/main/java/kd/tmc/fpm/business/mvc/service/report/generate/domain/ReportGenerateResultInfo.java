/*
 * Pairs a backup copy of a report template with the reports generated from it; the list starts
 * empty and addReport appends in insertion order.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.domain;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public class ReportGenerateResultInfo {

    /**
     * 副本生成的编报模板
     */
    private final ReportTemplate reportTemplateBak;

    /**
     * 编报
     */
    private final List<Report> reportList;


    public ReportGenerateResultInfo(ReportTemplate reportTemplateBak) {
        this.reportTemplateBak = reportTemplateBak;
        this.reportList = new ArrayList<>(16);
    }

    public void addReport(Report report) {
        this.reportList.add(report);
    }

    public ReportTemplate getReportTemplateBak() {
        return reportTemplateBak;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Report> getReportList() {
        return reportList;
    }
}

/*
 * Immutable pair of an organization-and-template entry with the period it is generated for;
 * ReportCreator reads both halves to build one report.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.domain;

/**
 * 报表基础信息
 */
public class ReportGenerateInfo {

    private final ReportOrgTemplateInfo reportOrgTemplateInfo;

    private final ReportGeneratePeriod reportGeneratePeriod;

    public ReportGenerateInfo(ReportOrgTemplateInfo reportOrgTemplateInfo, ReportGeneratePeriod reportGeneratePeriod) {
        this.reportOrgTemplateInfo = reportOrgTemplateInfo;
        this.reportGeneratePeriod = reportGeneratePeriod;
    }

    public ReportOrgTemplateInfo getReportOrgTemplateInfo() {
        return reportOrgTemplateInfo;
    }

    public ReportGeneratePeriod getReportGeneratePeriod() {
        return reportGeneratePeriod;
    }
}

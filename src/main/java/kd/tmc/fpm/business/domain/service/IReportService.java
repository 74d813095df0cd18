/*
 * Core report operations. It generates reports from generate infos or as a template preview for a
 * subsystem, optionally for a scene instance. It sums or subtracts data between report data
 * sources, and calculates a whole report or a list of its data limited by a given scope. It also
 * rebuilds report data, pushes child data up to a parent source and generates empty report data.
 * Most methods need the fund plan system. Overloads add a showMsg flag or a metric member list,
 * and the formula and check methods plus the system-less rebuild are deprecated.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportGenerateInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public interface IReportService {

    FpmOperateResult<List<Report>> generateReport(FundPlanSystem system, List<ReportGenerateInfo> reportGenerateInfoList);

    FpmOperateResult<Report> generateTemplatePreviewReport(FundPlanSystem system, ReportTemplate reportTemplate, Long subSystemId);

    /**
     * Takes the same arguments as the overload above plus a scene instance id.
     */
    FpmOperateResult<Report> generateTemplatePreviewReport(FundPlanSystem system, ReportTemplate reportTemplate, Long subSystemId, Long sceneInstanceId);

    @Deprecated
    FpmOperateResult checkReport(Report allReport, FundPlanSystem system, String checkType);

    /**
     * Returns a raw FpmOperateResult, so callers get no typed payload back.
     */
    FpmOperateResult sumSubData(ReportDataSource parentSource, ReportDataSource sourceSource, FundPlanSystem system);

    FpmOperateResult subSubData(ReportDataSource targetSource, ReportDataSource sourceSource, FundPlanSystem system);

    void calculateReport(Report report, FundPlanSystem system);

    List<ReportData> calculateReportScope(Report report, FundPlanSystem system, List<ReportData> maxScope);

    @Deprecated
    FpmOperateResult<List<ReportData>> calcFormulaData(ReportDataSource reportDataSource, FundPlanSystem system, List<ReportData> origDataList);

    @Deprecated
    FpmOperateResult<List<ReportData>> calcFormulaData(ReportDataSource reportDataSource, FundPlanSystem system);

    @Deprecated
    void reBuildReportData(Report report);

    void reBuildReportData(Report report, FundPlanSystem system);

    void reBuildReportData(Report report, FundPlanSystem system, boolean showMsg);

    void sumToParent(ReportDataSource childrenSource, ReportDataSource parentSource, FundPlanSystem system);

    /**
     * Adds a list of metric members to the three-argument form's parameters.
     */
    void sumToParent(ReportDataSource childrenSource, ReportDataSource parentSource, FundPlanSystem system, List<MetricMember> needCalculateMetrics);

    void genEmptyReportData(Report report, FundPlanSystem system);

    void genEmptyReportData(Report report, FundPlanSystem system, boolean showMsg);

}

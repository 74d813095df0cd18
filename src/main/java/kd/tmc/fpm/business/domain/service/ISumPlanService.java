/*
 * Runs the summary plan steps. Two transfer forms take either the separate records with parent and
 * child data rows, or a sum plan config with its scene data. The report-upper family takes the
 * main reports, a new sum plan report and the system, and each returns SumPlanUpdateInfo inside an
 * FpmOperateResult. Rebuilding comes in two forms: one takes a single parameter object and returns
 * update info, the other takes new sum plan info and returns nothing.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumOrCancelPlanReportUpperParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;

/**
 *
 * 汇总计划处理接口
 */
public interface ISumPlanService {

    /**
     * 汇总计划上报
     * @param sumPlanRecord 汇总计划流水
     * @param fundPlanSystem 计划系统
     * @param innerCancelRecordList 内部抵销流水
     * @param approvedAmountRecord 批复额度流水
     * @param parentReportDataList 父场景数据行
     * @param childSumPlanReportDataList 可能包含汇总计划子计划
     */
    FpmOperateResult<Void> transfer(SumPlanRecord sumPlanRecord, FundPlanSystem fundPlanSystem, List<InnerCancelRecord> innerCancelRecordList, ApprovedAmountRecord approvedAmountRecord, List<ReportData> parentReportDataList, List<ReportData> childSumPlanReportDataList, SumPlanHeader sumPlanHeader);

    /**
     *
     * @param sumPlanInfo 汇总计划配置对象
     * @param iterator 每个汇总计划对应的场景流水数据
     */
    FpmOperateResult<Void> transfer(SumPlanInfo sumPlanInfo, List<ReportData> iterator);

    FpmOperateResult<SumPlanUpdateInfo> sumPlanReportUpper(List<Report> mainReport, SumPlanReport newPlanReport, FundPlanSystem fundPlanSystem);

    /**
     * Adds a list of metric members to clean to the three-argument form's parameters.
     */
    FpmOperateResult<SumPlanUpdateInfo> sumPlanReportUpper(List<Report> mainReport, SumPlanReport newPlanReport, FundPlanSystem fundPlanSystem,List<MetricMember> needCleanMetrics);

    /**
     * Takes the same inputs as sumPlanReportUpper but serves the cancel path.
     */
    FpmOperateResult<SumPlanUpdateInfo> cancelSumPlanReportUpper(List<Report> mainReport, SumPlanReport newPlanReport, FundPlanSystem fundPlanSystem);

    /**
     * Adds a list of metric members to sum, used for the sdk report path.
     */
    FpmOperateResult<SumPlanUpdateInfo> sdkReportPlanReportUpperSum(List<Report> mainReport, SumPlanReport newPlanReport, FundPlanSystem fundPlanSystem, List<MetricMember> sumMetricMembers);

    /**
     * Takes the reports to change, not the main reports, alongside the new plan report and system.
     */
    FpmOperateResult<SumPlanUpdateInfo> sumPlanReportChangeUpper(List<Report> reports, SumPlanReport newPlanReport, FundPlanSystem fundPlanSystem);

    /**
     * All inputs come in one parameter object that serves both the sum and the cancel upper paths.
     */
    FpmOperateResult<SumPlanUpdateInfo> rebuildSumReportData(SumOrCancelPlanReportUpperParam param);

    /**
     * Works only from the new sum plan info and gives no result back.
     */
    void rebuildReportData(SumPlanInfo newSumPlanInfo);
}

package kd.tmc.fpm.business.mvc.service;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateSumPlanAmtParamDTO;

/**
 * 汇总计划领域服务
 *
 */
public interface ISumPlanBizService {
    /**
     * <p>获取汇总计划
     *
     * @param sumPlanId 汇总计划id
     * @return 汇总计划记录对象
     */
    SumPlanRecord load(Long sumPlanId);

    /**
     * <p>获取汇总计划
     * <p> 持久化数据 + 引用数据（预算数、执行数等）
     *
     * @param templateId    模板id
     * @param system        预算系统
     * @param header        头
     * @return 汇总计划记录对象
     */
    FpmOperateResult<SumPlanRecord> load(Long templateId, FundPlanSystem system, SumPlanHeader header);

    /**
     * <p>获取汇总计划
     * <p> 持久化数据，不含引用
     *
     * @param templateId    模板id
     * @param system        预算系统
     * @param header        头
     * @return 汇总计划记录对象
     */
    FpmOperateResult<SumPlanRecord> loadWithOutReference(Long templateId, FundPlanSystem system, SumPlanHeader header);

    /**
     * <p>获取汇总计划
     * <p> 持久化数据 + 引用数据（预算数、执行数等）+ 报表数据
     *
     * @param sumPlanId     汇总计划id
     * @return 汇总计划记录对象
     */
    FpmOperateResult<SumPlanRecord> loadWithReport(Long sumPlanId);

    /**
     * <p>保存汇总计划
     * <p> 根据调整项，将原本的计划调整项删除
     * 
     * @param sumPlanRecord 汇总计划
     */
    FpmOperateResult<Void> save(SumPlanRecord sumPlanRecord);

    /**
     * 提交汇总计划
     * 
     * @param sumPlanId 汇总计划id
     */
    FpmOperateResult<Void> submit(Long sumPlanId);

    /**
     * 审批汇总计划
     *
     * @param sumPlanId 汇总计划id
     */
    FpmOperateResult<Void> audit(Long sumPlanId, FundPlanSystem system);

    /**
     * 退回汇总计划
     * 
     * @param sumPlanId 汇总计划id
     */
    FpmOperateResult<Void> unSubmit(Long sumPlanId);

    /**
     * 驳回汇总计划
     *
     * @param sumPlanId 汇总计划id
     */
    FpmOperateResult<Void> unAudit(Long sumPlanId, FundPlanSystem system);

    /**
     * Deprecated. ISumPlanManageService declares an innerCancelAmt that takes a sum-plan record
     * id.
     */
    @Deprecated
    FpmOperateResult<SumPlanRecord> innerCancelAmt(Long sumPlanId);

    /**
     * Takes the target record and header as parameters and returns nothing, so the result must go
     * into the objects that are passed in.
     */
    void getSumPlanReports(Long sumPlanId, SumPlanRecord sumPlanRecord, SumPlanHeader sumPlanHeader);

    /**
     * Runs the summary over all report data of the sum plan.
     */
    FpmOperateResult<Void> sumReportSumAllData(Long sumPlanId);

    /**
     * Counts the plan rows of a sum plan. ISumPlanManageService has a wrapped version keyed by
     * report id.
     */
    SumPlanRecordCount countSumPlan(Long sumPlanId);

    /**
     * 为调整项中子公司生成抵消数据，并以抵消项的方式生成到汇总计划中
     */
    FpmOperateResult<Void> genSumOrgOffsetAmt(Long sumPlanId);

    /**
     * 以预算报表+分析表头的方式获取汇总计划分析报表
     */
    FpmOperateResult<Report> loadSumPlanAnalysisReport(FundPlanSystem system, ReportTemplate template, AnalysisHeader header);

    /**
     * 预算表导入到汇总计划后，
     * 逐笔数据模式下可使用该方法，对汇总计划的各个报表进行数据汇总以计算各截面汇总值
     */
    FpmOperateResult<Report> loadSumPlanDetailAnalysisReport(FundPlanSystem system, ReportTemplate template, AnalysisHeader header);

    /**
     * 重新计算汇总计划中的汇总项金额信息
     * 一般适用于汇总方式变更的场景，不新增条数，只是修改现有数据的汇总项金额值
     * （包括汇总选中预算表、本表汇总、收支计划、多维预算引用关联汇总、汇总选中报表）
     *
     * @param paramDTO 汇总计划重新计算参数
     */
    FpmOperateResult<Void> recalculateSumPlanAmt(RecalculateSumPlanAmtParamDTO paramDTO);

}

package kd.tmc.fpm.business.mvc.service;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateReportPlanAmtParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportQueryParamDTO;

/**
 * 报告业务
 * 加载、保存、单据匹配
 */
public interface IReportBizService {

    /**
     * 报告生成
     * @param prepareId 生成报告的预处理id
     * @return 创建的报告id
     */
    FpmOperateResult<List<Long>> generateReportByPrepareId(Long prepareId);


    /**
     * 加载报告
     * @param reportId 报告id
     * @return 报告信息
     */
    FpmOperateResult<Report> loadReport(Long reportId);

    /**
     * 根据指定的方案载入报告
     * @param reportId 报告id
     * @param sumPlanSystem 预算方案
     * @param isColunmsFilter 指标过滤
     * @return 报告
     */
    FpmOperateResult<Report> loadReport(Long reportId, FundPlanSystem sumPlanSystem, boolean isColunmsFilter);

    /**
     * 加载报告数据, 包括计算用的辅助字段数据
     * @param reportId 报告ID
     * @param fundPlanSystem 预算方案
     * @return 报告
     */
    FpmOperateResult<Report> loadReportContainRefData(Long reportId, FundPlanSystem fundPlanSystem);

    /**
     * 查询辅助字段数据
     * @param template 模板
     * @param fundPlanSystem 预算方案
     * @param period 期间成员
     * @return 报告数据
     */
    List<ReportData> queryRefAuxData(ReportTemplate template, FundPlanSystem fundPlanSystem, PeriodMember period);


    /**
     * 加载报告数据，不含计算用的辅助字段数据
     * @param reportId 报告ID
     * @param metricHeader 指标头
     * @return 报告
     */
    FpmOperateResult<Report> loadReportNotContRefData(Long reportId, MetricHeader metricHeader);

    /**
     * 加载报告数据，不含计算辅助字段
     * @param reportId 报告ID
     * @param isColunmsFilter 指标过滤
     * @param metricHeader 指标头
     * @return 报告
     */
    FpmOperateResult<Report> loadReportNotContRefData(Long reportId, boolean isColunmsFilter, MetricHeader metricHeader);

    /**
     * 按参数加载报告
     * @param reportQueryParamDTO 加载报告的入参
     */
    FpmOperateResult<Report> loadReportByParam(ReportQueryParamDTO reportQueryParamDTO);

    /**
     * 加载滚动报告数据
     * @param rollReport 滚动预算报告
     * @param fundPlanSystem 滚动预算方案
     * @return 报告数据
     */
    FpmOperateResult<List<ReportData>> loadRollReportData(Report rollReport, FundPlanSystem fundPlanSystem);

    /**
     * 加载滚动报告数据
     * @param rollReport 滚动预算报告
     * @param fundPlanSystem 滚动预算方案
     * @param isColunmsFilter 指标过滤
     * @return 报告数据
     */
    FpmOperateResult<List<ReportData>> loadRollReportData(Report rollReport, FundPlanSystem fundPlanSystem, boolean isColunmsFilter);

    /**
     * 审核报告
     *
     * @param reportId 报告id
     * @param changedReportDataIdList 变更的报告数据id
     * @param currentUserId 当前用户id
     * @param useAsync 是否允许使用异步
     */
    FpmOperateResult auditReport(Long reportId, List<Long> changedReportDataIdList, Long currentUserId, boolean useAsync);

    /**
     * 反审核报告
     * @param reportId 报告
     * @param opType 操作类型
     */
    FpmOperateResult unAuditReport(Report reportId, ReportOpType opType);

    /**
     * 撤销提交报告
     * @param report 报告
     * @param opType 操作类型
     */
    FpmOperateResult unSubmitReport(Report report, ReportOpType opType);

    /**
     * 保存报告
     * @param report 报告
     * @param fundPlanSystem 预算方案
     */
    FpmOperateResult<Boolean> saveReport(Report report, FundPlanSystem fundPlanSystem);

    /**
     * 批量提交报告
     * @param reportIdList 报告list
     */
    void batchSubmitReport(Set<Long> reportIdList);

    /**
     * 智能取值
     *
     * @param billMatchRule 智能匹配规则
     * @param report 报告
     * @param fundPlanSystem 预算方案
     * @param changeDims 报告成员
     * @param isAsync 是否使用异步
     */
    FpmOperateResult<Void> smartGetVal(BillMatchRule billMatchRule, Report report, FundPlanSystem fundPlanSystem,
                                       List<TemplateDim> changeDims, boolean isAsync);

    /**
     * 重新计算报告预算数
     *
     * @param paramDTO 模板id、业务版本id、预算版本id、预算期间id
     * @return 空结果集
     */
    FpmOperateResult<Void> recalculateReportPlanAmt(RecalculateReportPlanAmtParamDTO paramDTO);

}

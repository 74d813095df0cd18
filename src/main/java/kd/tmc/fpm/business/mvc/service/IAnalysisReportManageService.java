package kd.tmc.fpm.business.mvc.service;

import kd.bos.dataentity.Tuple;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;

/**
 * 预算分析查询预算报告
 * 打开预算编制报告服务
 */
public interface IAnalysisReportManageService {

    /**
     * 加载预算分析报告
     * @param header 报告头，含关联信息、查询条件
     * @param pageCacheService 快照缓存获取入口
     * @return 载入结果
     */
    FpmOperateResult<ReportDataManagerV2> loadAnalysisReport(AnalysisHeader header, IFpmPageCacheService pageCacheService);

    /**
     * 加载预算分析报告模型
     * @param template 预算模板
     * @param header 报告头，主筛选可过滤报告归属的维度层级
     */
    FpmOperateResult<ReportModel> loadSumPlanAnalysisReportModel(ReportTemplate template, AnalysisHeader header);

    /**
     * 加载预算明细的分析模型
     * @param template 预算模板
     * @param header 报告头，主筛选可过滤报告归属的维度层级
     */
    FpmOperateResult<ReportModel> loadSumPlanDetailAnalysisReportModel(ReportTemplate template, AnalysisHeader header);

    /**
     * 加载预算分析报告模型与报告数据用于导出
     * @param template 预算模板
     * @param header 报告头，主筛选可过滤报告归属的维度层级
     * @return Tuple<模型, 报告>
     */
    FpmOperateResult<Tuple<ReportModel, Report>> loadAnalysisReportModelForExport(ReportTemplate template, AnalysisHeader header);

    /**
     * 加载预算分析报告模板
     * @param templateId 预算模板id
     * @return 预算分析模板
     */
    FpmOperateResult<ReportTemplate> loadAnalysisTemplate(Long templateId);


    /**
     * 加载子预算方案分析
     * @param header 打开预算分析的维度信息
     * @param pageCacheService 会话标识
     * @return 子预算分析的报告模型
     */
    FpmOperateResult<ReportModel> loadSumPlanSubReportReport(AnalysisHeader header, IFpmPageCacheService pageCacheService);
}

package kd.tmc.fpm.business.mvc.controller;

import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;

/**
 * 分析报表控制器接口
 *
 */
public interface IAnalysisReportManageController {
    /**
     * 加载分析报表
     * @param reportType
     * @param header    页面信息
     */
    void loadAnalysisReport(AnalysisReportType reportType, AnalysisHeader header);

    /**
     * 加载单个汇总方案
     * @param summaryPlanId
     * @param header
     */
    void loadSumPlanAnalysisReport(Long summaryPlanId, AnalysisHeader header);

    /**
     * 加载分析报表模板
     * @param templateId
     */
    void loadAnalysisTemplate(Long templateId);

    /**
     * 加载多个汇总方案
     */
    void loadSumPlanSubReport(AnalysisHeader header);
    /**
     * Releases cached state held for the analysis report page.
     */
    void release();
}

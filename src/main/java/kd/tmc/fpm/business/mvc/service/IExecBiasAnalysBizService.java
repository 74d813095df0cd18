package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.execbiasanalys.ExecBiasAnalys;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * Business service for the execution bias analysis and the reports it loads, switches and deletes.
 */
public interface IExecBiasAnalysBizService {

    /**
     * 加载执行偏差分析
     * @param id 执行偏差分析id
     * @return 执行偏差分析
     */
    FpmOperateResult<ExecBiasAnalys> load(Long id);

    /**
     * 加载执行偏差分析报告
     * @param reportId 报告id
     * @param sumPlanSystem 预算方案
     * @param metricHeader 指标头
     * @return 报告
     */
    FpmOperateResult<Report> loadReport(Long reportId, FundPlanSystem sumPlanSystem, MetricHeader metricHeader);

    /**
     * 报告切换
     * @param report 报告
     * @param targetPeriod 切换的目标期间信息
     */
    void transfer(Report report, List<Long> targetPeriod);

    /**
     * 获取默认的指标成员id
     */
    List<Long> defaultMetricMemberIds(Long planId);


    /**
     * 删除执行偏差分析报告
     * @param report 报告对象
     */
    FpmOperateResult<Void> delete(Report report);

    /**
     * 加载返回视图用的报告结果
     * @param reportId 报告id
     * @param metricHeader 指标头
     * @return 报告
     */
    FpmOperateResult<Report> loadReport(Long reportId, MetricHeader metricHeader);

    /**
     * Loads the summary plan record for a report, using the given plan system and summary plan
     * header.
     */
    FpmOperateResult<SumPlanRecord> loadSumReport(Long reportId, FundPlanSystem fundPlanSystem, SumPlanHeader sumPlanHeader);
}

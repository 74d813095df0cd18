package kd.tmc.fpm.business.service.sumreport.service;

import java.util.Collection;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigSnapshot;

/**
 * 汇总表参数配置相关 application 层接口服务。
 *
 */
public interface ISummaryConfigService {

    /**
     * 获取汇总参数配置
     *
     * @param reportId 报表ID
     * @return 汇总参数
     */
    SumPlanParamConfig getSummaryParamConfig(Long reportId);

    /**
     * Returns the frozen snapshot config for an enabled report that has one, otherwise the newest
     * config for its system and report type.
     */
    SumPlanParamConfig getSummaryParamConfig(Report report);

    /**
     * 获取汇总参数配置，排除未上报汇总的下级叶子组织节点
     *
     * @param reportId 报表ID
     * @return 汇总参数
     */
    SumPlanParamConfig getSummaryParamConfigWithoutNoneUpperSumOrg(Long reportId);

    /**
     * Same as the id overload; sub-report leaves are pruned only when the report is enabled, has a
     * snapshot and is a summary plan report.
     */
    SumPlanParamConfig getSummaryParamConfigWithoutNoneUpperSumOrg(Report report);

    SumPlanParamConfigSnapshot getSummaryParamConfigSnapshot(Long snapshotId);

    /**
     * 获取最新启用版本的汇总参数配置
     *
     * @param systemId       体系ID
     * @param reportTypeId   编报类型ID
     * @return 汇总表配置
     */
    SumPlanParamConfig getNewestEnableSummaryParamConfig(Long systemId, Long reportTypeId);

    /**
     * Batch lookup across several systems and report types.
     */
    List<SumPlanParamConfig> loadSumConfigBySystems(Collection<Long> systemIds, Collection<Long> reportTypeIds);

    /**
     * 生成汇总表参数配置快照
     *
     * @param sumPlanParamConfig 汇总参数配置
     * @return  快照ID
     */
    Long generateSnapshot(SumPlanParamConfig sumPlanParamConfig);

    /**
     * 同步配置快照到报表
     *
     * @param configSnapshotId  配置快照的ID
     * @param reportIds 待同步快照的报表ID集合
     */
    void syncSnapshotToReport(Long configSnapshotId, Collection<Long> reportIds);

}

package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;

/**
 * 管理汇总计划的接口
 *
 */
public interface ISumPlanManageService {
    /**
     * <p> 获取汇总报表里的所有sheet
     * <p> 持久化数据 + 引用数据（预算数、执行数等）
     *
     * @param sumPlanId     汇总计划id
     * @param templateId    模版id
     * @param sumPlanHeader 汇总计划页头
     * @return 汇总计划的Report
     */
    FpmOperateResult<IReportDataManagerV2> load(Long sumPlanId, Long templateId, SumPlanHeader sumPlanHeader, IFpmPageCacheService fpmPageCacheService);

    /**
     * <p> 获取汇总报表里的所有sheet
     *
     * @param sumPlanId     汇总计划id
     * @param templateId    模版id
     * @param dimValueIds   不含时间维度的维度成员值筛选
     * @param scenario      业务场景
     * @param sumPlanHeader 汇总计划页头
     * @return 汇总计划的ReportDataManager
     */
    FpmOperateResult<IReportDataManager> load(Long sumPlanId, Long templateId, List<Long> dimValueIds, String scenario, SumPlanHeader sumPlanHeader);

    /**
     * 汇总计划行撤销发起
     *
     * @param sumplanRecordId 汇总计划信息id
     * @return 汇总计划信息
     */
    FpmOperateResult<SumPlanRecord> innerCancelAmt(Long sumplanRecordId);

    /**
     * 获取当前表有多少计划行
     *
     * @param reportId 汇总计划中报表内码
     * @return SumPlanRecordCount
     */
    FpmOperateResult<SumPlanRecordCount> countSumPlan(Long reportId);

    /**
     * 保存汇总计划
     *
     * @param reportDataManager 报表DataManger
     * @param dataSource        页面数据源
     * @return 返回IReportDataManagerV2
     */
    FpmOperateResult<IReportDataManagerV2> save(IReportDataManagerV2 reportDataManager, CellDataSource dataSource);
}

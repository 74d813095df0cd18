package kd.tmc.fpm.business.mvc.service;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * 计划变更
 *
 */
public interface IPlanChangeBizService {

    /**
     * 创建计划调整
     *
     * @param s 下发任务的id
     * @return 操作结果
     */
    FpmOperateResult<Long> create(Set<Long> s);


    /**
     * 查询变更记录
     * @param planChangeId  计划调整id
     * @return 计划变更实体对象
     */
    PlanChangeRecord load(Long planChangeId);

    /**
     * 查询变更记录，不加载原始报告数据
     *
     * @param planChangeId 计划调整id
     * @return 计划调整实体对象
     */
    PlanChangeRecord loadWithoutOriginalReportData(Long planChangeId);

    /**
     * 加载计划变更记录
     *
     * @param sumPlanRecordId          变更汇总预算记录id
     * @param originalSumPlanRecordId  原数汇总预算记录id
     * @param originalSumPlanSystem    原数汇总预算方案
     * @param planChangeHeader         变更公共头
     * @return 计划变更记录
     */
    PlanChangeRecord load(Long sumPlanRecordId, Long originalSumPlanRecordId,
                          FundPlanSystem originalSumPlanSystem,
                          PlanChangeHeader planChangeHeader);

    /**
     * 保存计划调整
     *
     * @param changeRecord 变更记录
     * @param originSumPlanSystem 原数汇总预算方案
     * @param originReports 原始报告
     */
    void save(PlanChangeRecord changeRecord, FundPlanSystem originSumPlanSystem, List<Report> originReports);


    /**
     * 异步审核
     *
     * @param planChangeId 计划调整id
     * @param currentUserId 当前用户id
     */
    FpmOperateResult<Void> asyncAudit(Long planChangeId, Long currentUserId);

    /**
     * 审核计划调整
     *
     * @param changeId 变更id
     */
    FpmOperateResult<Set<Long>> audit(Long changeId);

}

package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.control.BillControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlExecTimeRule;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;

/**
 * description: 管控相关仓储
 * * load 开头的方法：不全加载子分录数据
 * * load 开头，有res 结尾的方法：加载子分录以及所有属性
 * * wiret 开头的方法：存储后 主单据不进行刷新，移除实体,不存储控制关系数据
 * * save 开头的方法：存储后 主单据不进行刷新，移除实体，重新存储控制关系数据
 * *
 *
 */
public interface IControlRepository {

	/**
	 * 加载业务单据对照方案
	 * @param id 方案ID
	 * @return BillMatchRule 规则类
	 */
	BillMatchRule loadBillMatchRule(long id);

	/**
	 *
	 * @param billType 单据实体
	 * @return 方案列表
	 */
	List<BillMatchRule> loadControlMatchRule(String billType);


	/**
	 *
	 * @param billType 实体
	 * @param isNeedbd 是否需要补单
	 * @return 额外也加载系统为空的
	 */
	List<BillMatchRule> loadControlMatchRule(String billType, boolean isNeedbd, Long ...systemIds);

	/***
	 *
	 * @param entityType 实体
	 * @param systemIds 体系ID
	 * @return 加载方案
	 */
	default List<BillMatchRule> loadControlMatchRule(String entityType,Long ...systemIds){ return Collections.emptyList();}

	/***
	 *
	 * @param billType 实体
	 * @param systemId 体系ID
	 * @return 加载方案
	 */
	BillMatchRule loadPlanMatchRule(String billType, Long systemId);

	/**
	 * @param billKey   实体类型
	 * @param systemIds 过滤体系ID（去重使用）
	 * @return 返回已存在的以体系为维度的方案ID
	 */
	Set<Long> existPlanMatchRule(String billKey, Collection<Long> systemIds);

	/***
	 *
	 * @param billKey 实体
	 * @param systemIds 体系ID数组
	 * @return 加载方案列表
	 */
	List<BillMatchRule> loadPlanMatchRules(String billKey, Collection<Long> systemIds);

	/**
	 * 根据ID 加载规则
	 * @param ids 方案ID
	 * @return 方案列表
	 */
	List<BillMatchRule> loadBillMatchRule(List<Long> ids);

	/**
	 * 加载执行记录：不加载分录
	 *
	 * @param recordId 执行记录ID
	 * @return 执行记录实体对象
	 */
	PlanExecuteRecord loadPlanExecuteRecord(Long recordId);

	/**
	 * 加载执行记录(sumPlanIds)：不加载分录
	 */
	List<PlanExecuteRecord> loadPlanExecuteRecords(Collection<Long> sourceId);
	/**
	 * 通过记录 加载管控追溯Id
	 * @param ids 记录Id
	 * @return 追溯Id列表
	 */
	Set<Long> loadControlTraceIdsByRecordIds(List<Long> ids);
	/**
	 * 加载执行记录：不加载分录，默认record取BILL
	 *
	 * @param targetIds  目标单据ID
	 * @param targetType 目标单据类型
	 * @return 执行记录实体对象
	 */
	List<PlanExecuteRecord> loadPlanExecuteRecord(List<Long> targetIds, String targetType);

	/**
	 * 加载执行记录：不加载分录
	 *
	 * @param targetIds  目标单据ID
	 * @param targetType 目标单据类型
	 * @param recordType 记录单据类型
	 * @return 执行记录实体对象
	 */
	List<PlanExecuteRecord> loadPlanExecuteRecord(List<Long> targetIds, String targetType, String recordType);

	/**
	 * Loads execution records for the given source bills, restricted to one bill type and to the
	 * given system ids.
	 */
	List<PlanExecuteRecord> loadPlanExecuteRecordBySystem(List<Long> sourIds, String billType, Set<Long> systemIds);

	/**
	 * 加载执行记录：不加载分录
	 *
	 * @param sourIds  源单ID
	 * @param billType 源单类型
	 * @return 执行记录实体对象
	 */
	List<PlanExecuteRecord> loadPlanExecuteRecordBySystem(Collection<Long> sourIds, Collection<String> billType, Set<Long> systemIds);

	/**
	 * Looks up control trace ids for bills, matched by bill id together with bill type.
	 */
	List<BillControlTraceIdInfo> loadControlTraceIdByBillInfo(Collection<Long> billIds, Collection<String> billTypes);

	/**
	 * 删除执行记录实体对象
	 *
	 * @param recordIds 执行记录ID
	 */
	int[] deletePlanExecuteRecord(List<Long> recordIds);

	/**
	 * 保存执行方案产生的追溯记录
	 *
	 * @param planExecuteRecord 执行方案产生的追溯记录
	 * @return 返回追溯记录id
	 */
	List<Long> savePlanExecuteRecord(List<PlanExecuteRecord> planExecuteRecord);

	/**
	 * 写入执行时机：只针对已有体系
	 * @param controlExecTimeRules 执行时机
	 * @return 加载成功的ID
	 */
	List<Long> writeControlExecTimeService(List<ControlExecTimeRule> controlExecTimeRules);
	/**
	 * 根据体系加载下级控制策略
	 * @param systemId 体系Id
	 * @return ControlStrategy
	 */
	List<ControlStrategy> loadStrategy(Long systemId,boolean isNeedBD);

	/**
	 * 批量获取下级控制策略
	 * @param systemIds 预算体系
	 * @return 下级控制策略
	 */
	List<ControlStrategy> loadStrategy(Set<Long> systemIds,boolean isNeedBD);

	/**
	 * 加载控制策略模型
	 * @param systemId 体系id
	 * @param centerOrg 管控中心
	 * @param planExecType 执行方案
	 * @param isNeedBD 需要补单
	 */
	ControlStrategy loadStrategy(Long systemId,Long centerOrg,Long planExecType,boolean isNeedBD);
	/**
	 * 根据体系ID 加载相关的控制时间
	 *
	 * @param systemId 体系Id
	 * @return 返回控制时间
	 */
	List<ControlTime> loadControlTime (Long systemId,boolean isNeedBD);

	/**
	 * 加载控制时间：按体系、是否补单
	 * @param systemIds 预算体系
	 * @param isNeedBD 是否补单
	 * @return 控制时间列表
	 */
	List<ControlTime> loadControlTimes(Collection<Long> systemIds, boolean isNeedBD);

	/**
	 * 加载路由单据（ID & StrategyId 范围）
	 * @param ids id 范围
	 * @return 返回关联单据
	 */
	List<PlanExecuteRecord> loadRelatePlanExecuteRecord(List<Long> ids);
	/**
	 * 加载路由单据（ID & StrategyId 范围）
	 * @param sourceIds id 范围
	 * @return
	 */
	List<PlanExecuteRecord> loadPlanExecuteRecords(List<Long> sourceIds);

	/**
	 * 读取主单的执行时机数据
	 *
	 * @return ControlExecTimeRule
	 */
	List<ControlExecTimeRule> queryControlExecTimeRule();

	/**
	 * 分页 读取主单的执行时机
	 * @return 执行时机列表
	 */
	List<ControlExecTimeRule> queryControlExecTimeRule(Collection<Long> ruleIds);

}

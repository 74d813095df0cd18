package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;

import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRuleParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * description: 下达相关仓储
 *
 */
public interface ISumPlanRepository {

	/***
	 * 加载粒度明细
	 * @param systemId 体系
	 * @param orgId 加载非
	 * @return 粒度明细
	 */
	SumPlanParamConfig loadSumConfigBySystem(Long systemId, Long orgId);

	/***
	 * 加载主动下达配置
	 * @param systemId 体系
	 * @return 主动下达配置
	 */
	List<SumPlanParamConfig> loadSumConfigBySystem(Long systemId);

	/**
	 * 针对body体系下三级及三级以下的节点的，主动下达，快照处理的集合
	 * @param systemId       body体系
	 * @param snapshotOrgs   快照组织
	 * @param loadAllConfigs true/false  true：查询所有快照，false：只查询处理过的快照
	 * @return 主动下达配置
	 */
	List<SumPlanParamConfig> loadSumConfigBySystem(Long systemId, Collection<Long> snapshotOrgs, boolean loadAllConfigs);

	/**
	 * @param systemIds 预算体系集合
	 * @param orgIds 组织集合
	 * @param entrySample 期间对应期间名称维度成员
	 * @return List<SumPlanParamConfig>
	 */
	List<SumPlanParamConfig> loadSumConfigBySystems(Collection<Long> systemIds, Collection<Long> orgIds, boolean entrySample);

	/**
	 * 加载快照获取主动下达配置
	 *
	 * @param systemId 快照
	 * @return 主动下达配置
	 */
	SumPlanParamConfig getSumPlanParamConfigBySnapshotId(Long systemId);

	/**
	 * 加载抵消规则
	 * 打开下达抵消界面和处理下达的时候需要，
	 * 只加载必要的字段，这个方法不加载原单据分录数据，
	 * 您必须获取原单据分录数据自行加载
	 *
	 * @param filter 抵消规则查询过滤条件
	 * @return 下达供需
	 */
	List<InnerCancelRule> loadInCancelRule(InnerCancelRuleParam filter);

	/**
	 * 获取组织以及组织父级获取主抵消规则，
	 * 同级中组织优先级高，否则排序优先级高，
	 * @param hierachyOrg 预算体系
	 * @return 预算体系下的全部未删除的规则
	 */
	List<InnerCancelRule> loadInCancelRuleBySystem(Long hierachyOrg);


	/**
	 * 保存汇总方案
	 *
	 * @param sumPlanRecord 汇总方案
	 * @return 返回主键
	 */
	Long saveSumPlanRecord(SumPlanRecord sumPlanRecord);


	/**
	 * 保存汇总方案
	 *
	 * @param sumPlanRecords 汇总方案
	 * @return List
	 */
	List<Long> saveSumPlanRecord(List<SumPlanRecord> sumPlanRecords);

	/**
	 * 加载主动下达方案
	 *
	 * @param sumPlanId 主动下达Id
	 * @return 主动下达
	 */
	SumPlanRecord loadSumPlanRecord(Long sumPlanId);

	/**
	 * Loads sum plan records by id, limited to a single org.
	 */
	List<SumPlanRecord> loadSumPlanRecord(Collection<Long> sumPlanIds, Long orgId);

	/**
	 * 加载下达汇总:包含其分录
	 *
	 * @param versionId 待下达的主动下达id
	 * @param sumPlanId 供需版本ID
	 * @return SumPlanRecord
	 */
	SumPlanRecord loadSumPlanRecord(Long versionId, Long sumPlanId);

	/**
	 * 加载下达汇总
	 * 提供方案馈送前端因此调整：需要进行补单，调整详情的只需要加载对应的条目上的对应数据即可
	 *
	 * @param orgIds 组织Id;
	 * @return List<SumPlanRecord>
	 */
	List<SumPlanRecord> loadSumPlanRecord(List<Long> orgIds);


	/**
	 * 加载一级供需的下一级供需列表
	 *
	 * @param sumPlanId 待下达的主动下达id
	 * @return 加载所有的下级下达 需要进行补单
	 */
	List<InnerCancelRecord> loadInCRecordBySumId(Long sumPlanId);

	/**
	 * Saves one inner cancel record and returns whether the save succeeded.
	 */
	boolean saveInnerCancelRecord(InnerCancelRecord innerCancelRecord);

	/***
	 * 保存内部抵消
	 *
	 * @param innerCancelRecords 内部抵消
	 */
	void batchSaveInnerCancleRecord(List<InnerCancelRecord> innerCancelRecords);

	/***
	 * 加载批复金额
	 * @param sumPlanId 供需主键
	 * @return ApprovedAmountRecord
	 */
	ApprovedAmountRecord loadApprovedAmtBySumId(Long sumPlanId);

	/**
	 * 加载下级的批复金额
	 *
	 * @param orgIds 组织
	 * @param sumIds 供需主键
	 * @return 返回供需以及内部抵消金额下达主表id可能为 供 ，为待需要被下达的需 id
	 * 返回的调整数据，部分金额为null，使用SumPlanAmtDetailInfo#of进行判断
	 */
	public List<ApprovedAmountAmtDetailInfo> loadDownOrgApprovedAmt(List<Long> orgIds, List<Long> sumIds);

	/**
	 * 根据分录供需id删除内部抵消
	 *
	 * @param sumPlanId 分录供需id
	 * @return int 是否处理成功
	 */
	int deleteInnerCancleRecordBySumPlanId(Long sumPlanId);

	/**
	 * 加载下达供需期间,需要对档期进行补单
	 *
	 * @param sumPlanId    汇总id
	 * @param filterPeriod 过滤期间
	 * @param needDetail   是否需要下钻
	 * @return ApprovedAmountRecord
	 */
	ApprovedAmountRecord loadApprovedAmtBySumId(Long sumPlanId, List<Long> filterPeriod, boolean needDetail);

	/**
	 * 加载批复金额信息,需要对档期进行补单
	 *
	 * @param sumPlanId    汇总id
	 * @param orgId   组织id
	 * @param needDetails   是否加载报表详情
	 * @return ApprovedAmountAmtDetailInfo
	 */
	List<ApprovedAmountAmtDetailInfo> loadApprovedAmtBySumId(Long sumPlanId,Long orgId, Boolean needDetails);

	/**
	 * Batch form of loadApprovedAmtBySumId over several sum plan ids.
	 */
	List<ApprovedAmountAmtDetailInfo> loadApprovedAmtBySumIds(Collection<Long> sumPlanIds,Boolean needDetails);

	/**
	 * 保存当前汇总信息
	 * @param updatedApprovedAmtDetailInfo 需要保存的汇总记录（填写更新字段即可）
	 */
	FpmOperateResult saveApprovedAmountRecord(ApprovedAmountRecord updatedApprovedAmtDetailInfo);

	/**
	 * Saves a sum plan and returns its id.
	 */
	Long save(SumPlanRecord sumPlan);

	/**
	 * Loads a single sum plan by id.
	 */
	SumPlanRecord load(Long id);

	/**
	 * Returns sum plan counts for one system.
	 */
	SumPlanRecordCount countSumPlan(Long systemId);
}

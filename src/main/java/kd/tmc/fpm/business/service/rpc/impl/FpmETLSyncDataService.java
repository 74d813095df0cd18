/*
 * Eventual-consistency handler that takes queued bill changes and syncs them into in/out
 * collection records. It reads the entity type, operation type, operate time and queued ids with
 * versions from the parameter. It keeps only the bills whose existing collection record is older
 * than the operation. For UPDATE it re-runs the enabled smart-collect schemes of that source bill
 * under per-bill locks in a new transaction, then registers a sync-status update for the collected
 * bills. For DISCARD it passes the remaining queue entries to the balance pool discard service.
 * Every path returns null.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncData;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.service.ie.gather.convert.IEGatherSchemeDataConvert;
import kd.tmc.fpm.business.service.ie.gather.helper.MetadateDealHelper;
import kd.tmc.fpm.business.service.ie.gather.helper.SchemeGatherHelper;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.gather.FpmCollectTransfer;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.BalancePoolDiscardService;

public class FpmETLSyncDataService extends EventualConsistencyService
{

	@Override
	public DtxResponse execute(Object paramObj, Object extraObj) throws Exception {
		// 同步队列逻辑
		CommonParam commonParam = (CommonParam) paramObj;
		String entityType = (String) commonParam.get("__ENTITY_TYPE");
		String opType = (String) commonParam.get("__OPERATE_TYPE");
		Date operateTime = (Date) commonParam.get("__OPERATE_TIME");
		// A user id of 0 leaves currUser null, and it is passed to the collect transfer as null.
		long userId = RequestContext.get().getCurrUserId();
		DynamicObject currUser = null;
		if (0 != userId) {
			currUser = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
		}

		// 取出待同步数据
		List<Map<String, Object>> dataList = (List<Map<String, Object>>) commonParam.get("__DATA");
		List<SyncData> syncDataList = new ArrayList<>(dataList.size());

		for (Map<String, Object> dataMap : dataList) {
			// Each queue entry is expected to carry a Long id and an Integer version under these
			// keys. The version is kept so the later status update can send it back.
			Long dataId = (Long) dataMap.get("__KEY_DATA_ID");
			Integer version = (Integer) dataMap.get("__KEY_VERSION");
			SyncData syncData = new SyncData(dataId, version);
			syncDataList.add(syncData);
		}

		// 待归集单据ID列表
		List<Long> sourceIdList = syncDataList.stream().map(SyncData::getId).collect(Collectors.toList());

		// 去重判断：查询本次同步的单据列表的归集记录
		QFilter sourceIdFilter = new QFilter("sourcebillid", "in", sourceIdList);
		// Only the source bills that already have a collection record are read, so a queued id
		// without one never reaches idSet.
		DynamicObjectCollection dbCollectList = QueryServiceHelper.query("fpm_inoutcollect", String.join(",", "sourcebillid", "synctime"), new QFilter[] {sourceIdFilter});
		// 本次操作时间(operateTime)在同步时间（synctime）之后则需要执行，否则为脏数据不需要执行
		Set<Long> idSet = dbCollectList.stream().filter(t -> {
			// operateTime为空时视为手动触发，应执行同步
			if (operateTime == null)
				return true;
			Date syncTime = t.getDate("synctime");
			if (syncTime == null)
				return true;

			// The change is applied only when it is strictly later than the last sync. For
			// example, an operation at 10:05 after a sync at 10:00 is kept, while equal times are
			// dropped.
			return operateTime.compareTo(syncTime) > 0;
		}).map(t -> t.getLong("sourcebillid")).collect(Collectors.toSet());

		// When nothing is newer than its last sync, the call ends without collecting or updating
		// the status.
		if (idSet.size() == 0) {
			return null;
		}
		if ("UPDATE".equals(opType)) {
			QFilter filter = new QFilter("enable", "=", "1");
			filter.and(new QFilter("sourcebill", "=", entityType));//只取同一个源头单据的方案
			// Only enabled schemes whose source bill is this entity type are re-run.
			DynamicObject[] smartCollectPlans = TmcDataServiceHelper.load("fpm_smartcollect", String.format("%s,%s", "name", "id"), new QFilter[] {filter});

			Set<Long> ids = Arrays.stream(smartCollectPlans).filter(Objects::nonNull).map(smartColPlan -> smartColPlan.getLong("id")).collect(Collectors.toSet());

			List<IntelligentGatherScheme> schemes = IEGatherSchemeDataConvert.getSmartCollectScheme(ids);

			/** 加锁逻辑 **/
			List<String> lockIds = idSet.stream().map(String::valueOf).collect(Collectors.toList());
			// Locks are requested per bill id under this entity type, and the result maps each id
			// string to whether its lock was granted.
			Map<String, Boolean> lockResult = MutexServiceHelper.batchRequest(lockIds, entityType, "_collect_");
			Set<String> successLockIds = new HashSet<>();
			for (Map.Entry<String, Boolean> entry : lockResult.entrySet()) {
				String key = entry.getKey();
				if (entry.getValue()) {
					successLockIds.add(key);
				}
			}

			// 没有加锁成功数据
			if (successLockIds.size() == 0) {
				return null;
			} else {
				// From here on idSet holds only the bills whose lock was granted. The others are
				// left for another run.
				idSet.removeIf(t -> !successLockIds.contains(String.valueOf(t)));
			}

			// 申请到锁的进行同步操作
			Set<Long> waitSyncIdSet = new HashSet<>();

			// 无论事务成功与否，最终都在finally中释放锁
			try {
				// 事务结束，若tx标记回滚，则close会完成回滚；若未标记，则close会正常提交
				try (TXHandle tx = TX.requiresNew()) {
					try {
						for (IntelligentGatherScheme scheme : schemes) {
							MainEntityType sourceMainEntityType = MetadataServiceHelper.getDataEntityType(scheme.getSourceBill());
							// 获取条件
							CRCondition applyFilter = SerializationUtils.fromJsonString(scheme.getApplyCondi(), CRCondition.class);
							// 获取方案涉及字段
							Set<String> attrs = SchemeGatherHelper.collectQueryAttr(scheme, sourceMainEntityType, applyFilter);
							String queryProps = attrs.stream().collect(Collectors.joining(","));
							FilterBuilder filterBuilder = new FilterBuilder(sourceMainEntityType, applyFilter.getFilterCondition(), true);
							filterBuilder.buildFilter(true);
							QFilter qFilter = filterBuilder.getQFilter();
							if (qFilter == null) {
								throw new KDBizException(ResManager.loadKDString("异常：适用条件为空，检查插件校验", "FpmETLSyncDataService_0", "tmc-fpm-business"));
							}
							// 过滤出本次获取到的更新单据，按条件发起归集
							QFilter idFilter = new QFilter("id", "in", idSet);
							// The query combines the id filter with the scheme's apply condition,
							// so a scheme collects only those locked bills that meet its
							// condition.
							DataSet dsn = ORM.create().queryDataSet(FpmETLSyncDataService.class.getName(), scheme.getSourceBill(), queryProps, new QFilter[] {idFilter, qFilter});
							Tuple<DynamicObjectCollection, Map<String, DynamicProperty>> tuple = MetadateDealHelper.toPlainDynamicObject(dsn, attrs, scheme);
							DynamicObjectCollection rets = tuple.item1;
							DynamicObject[] bills = rets.toArray(new DynamicObject[0]);

							// When the queue gave no operate time, the current time is used as the
							// collect time.
							FpmCollectTransfer transfer = new FpmCollectTransfer(scheme, currUser, operateTime == null ? new Date() : operateTime);
							List<GatherRecord> result = transfer.transfer(bills, tuple.item2);
							// 记录归集成功的单据ID
							List<Long> successIdList = result.stream().filter(GatherRecord::getExecuteResult).map(GatherRecord::getSourceBillId).collect(Collectors.toList());
							waitSyncIdSet.addAll(successIdList);
						}

						// 更新加入队列的待同步数据为已同步状态
						CommonParam param = new CommonParam();
						List<Map<String, Object>> paramList = new ArrayList<>(waitSyncIdSet.size());
						// Walks the original queue entries, so each collected bill is reported
						// with the version it was queued with.
						for (SyncData syncData : syncDataList) {
							if (!waitSyncIdSet.contains(syncData.getId()))
								continue;

							Map<String, Object> syncInfoMap = new HashMap<>();
							syncInfoMap.put("__KEY_DATA_ID", syncData.getId());
							int version = syncData.getVersion();
							syncInfoMap.put("__KEY_VERSION", version);

							paramList.add(syncInfoMap);
						}
						if (paramList.size() > 0) {
							param.put("__ENTITY_TYPE", entityType);
							param.put("__DATA", paramList);
							param.put("__OPERATE_TYPE", "UPDATE");
							// 更新同步状态
							ECGlobalSession.begin("fpm_etlupdate", DBRoute.of("tmc"), true);
							ECGlobalSession.setAsync(true);

							ECGlobalSession.register("tmc", "fpm", "FpmETLUpdateDataService", param);
						}
					} catch (Exception ex) {
						// 业务代码异常，事务tx标记回滚
						tx.markRollback();
						// Rethrowing after marking rollback lets the transaction close undo its
						// writes and sends the failure to the caller.
						throw ex;
					}
				}
			} finally {
				// The release uses the granted lock ids, so locks that were refused are never
				// released here.
				MutexServiceHelper.batchRelease(new ArrayList<>(successLockIds), entityType, "_collect_");
			}

		} else if ("DISCARD".equals(opType)) {
			// A discard applies only to queue entries that passed the sync-time check; ids
			// filtered out earlier are dropped.
			syncDataList.removeIf(t -> !idSet.contains(t.getId()));
			if (syncDataList.size() > 0) {
				BalancePoolDiscardService.getInstance().discard(entityType, syncDataList, operateTime == null ? new Date() : operateTime);
			}
		}
		
		return null;
	}
	
}

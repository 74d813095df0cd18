/*
 * Marks collected balance rows in t_fpm_inoutcollect as abandoned, either for all rows of a set of
 * source bills of one entity type or directly by row id. On the source-bill path, discard loads
 * the enabled gather schemes for the entity type and takes a mutex per bill id. Inside a new
 * transaction it updates the rows and splits the locked bills into two groups. Bills that have no
 * collected row, or that still have entry rows not yet collected, are sent back with operate type
 * UPDATE and status 0; the rest go with DISCARD and status 3. Both groups are passed to
 * FpmETLUpdateDataService through an async global session, and the locks are released in a finally
 * block.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncData;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.convert.IEGatherSchemeDataConvert;
import kd.tmc.fpm.business.service.ie.gather.helper.MetadateDealHelper;
import kd.tmc.fpm.business.service.ie.gather.helper.SchemeGatherHelper;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.rpc.impl.FpmETLSyncDataService;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 余额表数据废弃处理
 */
public class BalancePoolDiscardService {
    private static final Log logger = LogFactory.getLog(BalancePoolDiscardService.class);
    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully built
     * object.
     */
    private static volatile BalancePoolDiscardService instance;
    private BalancePoolDiscardService() {
    }

    /**
     * Creates the single instance lazily; the second null check inside the lock stops two racing
     * threads from each building one.
     */
    public static BalancePoolDiscardService getInstance() {
        if (instance == null) {
            synchronized (BalancePoolDiscardService.class) {
                if (instance == null) {
                    instance = new BalancePoolDiscardService();
                }
            }
        }
        return instance;
    }

    /**
     * 废弃来源单据对应的余额表数据；来源单据存在新增分录行或尚未生成余额表数据的，回写为待同步，其余回写为已废弃
     *
     * @param entityType 来源单据实体标识
     * @param discardList 来源单据同步响应数据
     * @param syncTime 同步时间
     */
    @SuppressWarnings("all")
    public void discard(String entityType, List<SyncData> discardList, Date syncTime) {
        // Loaded before locking; these schemes later decide which bills still have uncollected
        // rows.
        List<IntelligentGatherScheme> schemes = loadEnableGatherScheme(entityType);
        Set<Long> discardBillIdSet = discardList.stream().map(SyncData::getId).collect(Collectors.toSet());
        // Lock keys are the string form of the ids, which is why the membership test on the next
        // lines compares String.valueOf(t).
        Set<String> successLockIds = lockBill(discardBillIdSet, entityType);
        // With no lock acquired the method returns before the try, so there is nothing to release.
        if (successLockIds.size() == 0) return;
        // Keeps only locked ids; e.g. ids {10, 11, 12} with only "10" and "12" locked leaves {10,
        // 12}.
        discardBillIdSet.removeIf(t -> !successLockIds.contains(String.valueOf(t)));
        // requiresNew runs the update in its own transaction, apart from any transaction of the
        // caller.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                Set<Long> existNewEntryRowSourceBillIdSet = loadExistNewEntryRowSourceBillId(schemes, discardBillIdSet);
                String reason = ResManager.loadKDString("执行源单操作后，废弃采集单将被触发。", "BalancePoolDiscardService_0", "tmc-fpm-business");
                // Array order matches UPDATE_SQL placeholders: reason, sync time, source bill id,
                // source bill type.
                List<Object[]> paramList = discardBillIdSet.stream().map(id -> new Object[]{reason, syncTime, id, entityType}).collect(Collectors.toList());
                // Only rows whose fabandonstatus is still '0' change, so rows already abandoned
                // keep their first reason and time.
                DB.executeBatch(DBRoute.of("tmc"),
                        UPDATE_SQL, paramList);
                // The capacity here is only a size hint, computed from the locked id set.
                List<Map<String, Object>> discardSyncDataList = new ArrayList<>(discardBillIdSet.size() - existNewEntryRowSourceBillIdSet.size());
                List<Map<String, Object>> waitSyncDataList = new ArrayList<>(existNewEntryRowSourceBillIdSet.size());
                // Only bills whose lock was acquired are written back; the others are skipped.
                for (SyncData syncData : discardList) {
                    if (!discardBillIdSet.contains(syncData.getId())) continue;
                    Map<String, Object> syncInfoMap = new HashMap<>();
                    syncInfoMap.put("__KEY_DATA_ID", syncData.getId());
                    int version = syncData.getVersion();
                    syncInfoMap.put("__KEY_VERSION", version);
                    // A bill with uncollected content is sent for resync instead of being reported
                    // as discarded.
                    if (existNewEntryRowSourceBillIdSet.contains(syncData.getId())) {
                        waitSyncDataList.add(syncInfoMap);
                    } else {
                        discardSyncDataList.add(syncInfoMap);
                    }
                }
                // 进行逆回存操作
                reverseWriteTableSts(entityType, "DISCARD", 3, discardSyncDataList);
                // Each call to reverseWriteTableSts begins its own global session before
                // registering, so the two lists are registered separately.
                reverseWriteTableSts(entityType, "UPDATE", 0, waitSyncDataList);
            } catch (Exception e) {
                // Rolls back the batch update; the exception is rethrown so the caller still sees
                // the failure.
                tx.markRollback();
                logger.error("BalancePoolDiscardService.discard error", ExceptionUtils.getMessage(e));
                throw e;
            }
        } finally {
            // Releases exactly the keys locked in lockBill, under the same entity type and
            // "_collect_" group.
            MutexServiceHelper.batchRelease(new ArrayList<>(successLockIds), entityType, "_collect_");
        }
    }

    /**
     * 将id对应的余额表数据进行废弃
     */
    public void discard(Collection<Long> balancePoolBillIds, Date syncTime) {
        // With no ids there is nothing to update, and no transaction is opened.
        if (EmptyUtil.isEmpty(balancePoolBillIds)) {
            return;
        }
        // Uses TX.required rather than requiresNew, so the update can take part in a transaction
        // the caller already holds.
        try (TXHandle tx = TX.required()) {
            try {
                String reason = ResManager.loadKDString("执行源单操作后，废弃采集单将被触发。", "BalancePoolDiscardService_0", "tmc-fpm-business");
                // Array order matches DISCARD_SQL: reason, sync time, balance row id.
                List<Object[]> paramList = balancePoolBillIds.stream().map(id -> new Object[]{reason, syncTime, id}).collect(Collectors.toList());
                DB.executeBatch(DBRoute.of("tmc"),
                        DISCARD_SQL, paramList);
            } catch (Exception e) {
                tx.markRollback();
                logger.error("BalancePoolDiscardService.discard error", ExceptionUtils.getMessage(e));
                throw e;
            }
        }
    }

    /**
     * Reads the scheme's target-bill rows whose source bill type is the scheme's source bill and
     * whose source bill id is among the given bills. Ids are gathered into a set, since flattened
     * source bills may repeat an id once per entry row.
     */
    private DynamicObjectCollection loadBalancePoolBill(IntelligentGatherScheme scheme, DynamicObject[] sourceBills) {
        Set<Long> sourceIdList = Arrays.stream(sourceBills).map(o -> o.getLong("id")).collect(Collectors.toSet());
        QFilter sourceIdFilter = new QFilter("sourcebillid", "in", sourceIdList);
        QFilter sourceBillTypeFilter = new QFilter("sourcebill", "=", scheme.getSourceBill());
        return QueryServiceHelper.query(scheme.getTargetBill(), String.join(",", "id", "abandonstatus", "sourcebillid", "sourcebillentryid"),
                new QFilter[]{sourceBillTypeFilter, sourceIdFilter});
    }

    /**
     * methodName : loadExistNewEntryRowSourceBillId
     * description : 查询是否方案对应的来源单存在新增行，且这些行对应的余额表数据为空
     */
    public Set<Long> loadExistNewEntryRowSourceBillId(List<IntelligentGatherScheme> schemes, Collection<Long> discardBillIdSet) {
        // Union of the bill ids found across all schemes; a bill counts if any scheme flags it.
        Set<Long> existNewEntryRowSourceBillIdSet = Sets.newHashSetWithExpectedSize(8);
        for (IntelligentGatherScheme scheme : schemes) {
            MainEntityType sourceMainEntityType = MetadataServiceHelper.getDataEntityType(scheme.getSourceBill());
            // The scheme's apply condition is stored as JSON; once parsed it supplies both the
            // fields to query and the row filter.
            CRCondition applyFilter = SerializationUtils.fromJsonString(scheme.getApplyCondi(), CRCondition.class);
            Set<String> attrs = SchemeGatherHelper.collectQueryAttr(scheme, sourceMainEntityType, applyFilter);
            String queryProps = String.join(",", attrs);
            FilterBuilder filterBuilder = new FilterBuilder(sourceMainEntityType, applyFilter.getFilterCondition(), true);
            filterBuilder.buildFilter(true);
            QFilter qFilter = filterBuilder.getQFilter();
            // A scheme whose apply condition builds no filter is skipped, so it flags no bill.
            if (qFilter == null) continue;
            QFilter idFilter = new QFilter("id", "in", discardBillIdSet);
            Tuple<DynamicObjectCollection, Map<String, DynamicProperty>> tuple;
            // The dataset is closed by try-with-resources once it has been turned into plain
            // objects.
            try (DataSet dsn = ORM.create().queryDataSet(FpmETLSyncDataService.class.getName(),
                    scheme.getSourceBill(), queryProps, new QFilter[]{idFilter, qFilter})) {
                tuple = MetadateDealHelper.toPlainDynamicObject(dsn, attrs, scheme);
            }
            DynamicObjectCollection rets = tuple.item1;
            DynamicObject[] bills = rets.toArray(new DynamicObject[0]);
            DynamicObjectCollection balancePoolBillColl = loadBalancePoolBill(scheme, bills);
            // When the link entity differs from the source bill the scheme collects per entry row,
            // so entry ids must be compared too.
            boolean collectEntry = !scheme.getLinkEntity().equals(scheme.getSourceBill());
            Set<Long> existNewEntryRowBillIdSet = loadExistNewEntryRowSourceBillId(balancePoolBillColl, bills, collectEntry);
            existNewEntryRowSourceBillIdSet.addAll(existNewEntryRowBillIdSet);
        }
        return existNewEntryRowSourceBillIdSet;
    }

    /**
     * methodName : loadExistNewEntryRowSourceBillId
     * description : 找出尚未生成余额表数据，或按分录行采集时存在未生成余额表数据的分录行的来源单id
     */
    public Set<Long> loadExistNewEntryRowSourceBillId(DynamicObjectCollection balancePoolBillColl, DynamicObject[] sourceBills, boolean collectEntry) {
        // Grouped by bill id because plain rows may repeat once per entry row; each group holds
        // one bill's entry rows.
        Map<Long, List<DynamicObject>> sourceBillMap = Arrays.stream(sourceBills).filter(Objects::nonNull).collect(Collectors.groupingBy(o -> o.getLong("id")));
        Map<Long, List<DynamicObject>> balancePoolBillMap = balancePoolBillColl.stream().filter(Objects::nonNull).collect(Collectors.groupingBy(o -> o.getLong("sourcebillid")));
        Set<Long> existNewEntryRowSourceBillIdSet = Sets.newHashSetWithExpectedSize(8);
        for (Map.Entry<Long, List<DynamicObject>> mapEntry : sourceBillMap.entrySet()) {
            Long sourceBillId = mapEntry.getKey();
            // 尚未生成对应的余额表数据，直接触发同步
            if (!balancePoolBillMap.containsKey(sourceBillId)) {
                existNewEntryRowSourceBillIdSet.add(sourceBillId);
                continue;
            }
            // For header-level schemes, any existing balance row means the bill is fully
            // collected.
            if (!collectEntry) continue;
            // 如果配置的是按照分录行采集，需要多判断一下是否存在新增的行
            List<DynamicObject> entryRowBalancePoolBills = balancePoolBillMap.get(sourceBillId);
            // Entry ids already collected for this bill; empty ids are dropped so they cannot
            // match.
            Set<Long> balancePoolBillEntryRowIdSet = entryRowBalancePoolBills.stream()
                    .filter(Objects::nonNull).map(bill -> bill.getLong("sourcebillentryid"))
                    .filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
            List<DynamicObject> sourceBillEntryRows = mapEntry.getValue();
            // Example: bill 5 has entry rows 51 and 52 while balance rows cover only 51, so 52 is
            // new and bill 5 is added. Rows without an entryid property are ignored.
            boolean existNewEntryRow = sourceBillEntryRows.stream().filter(Objects::nonNull)
                    .filter(entryRow -> entryRow.containsProperty("entryid")).map(entryRow -> entryRow.getLong("entryid"))
                    .filter(EmptyUtil::isNoEmpty).anyMatch(entryRowId -> !balancePoolBillEntryRowIdSet.contains(entryRowId));
            if (existNewEntryRow) {
                existNewEntryRowSourceBillIdSet.add(sourceBillId);
            }
        }
        return existNewEntryRowSourceBillIdSet;
    }

    /**
     * Finds fpm_smartcollect records that are enabled and whose source bill is this entity type,
     * then converts their ids into scheme models.
     */
    private List<IntelligentGatherScheme> loadEnableGatherScheme(String entityType) {
        QFilter filter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())
                .and(new QFilter("sourcebill", "=", entityType));
        List<Object> smartCollectPlanIds = QueryServiceHelper.queryPrimaryKeys("fpm_smartcollect", new QFilter[]{filter}, null, -1);
        Set<Long> ids = smartCollectPlanIds.stream().filter(Objects::nonNull)
                .map(id -> (Long) id).collect(Collectors.toSet());
        return IEGatherSchemeDataConvert.getSmartCollectScheme(ids);
    }

    /**
     * Requests one lock per distinct id and returns only the keys the batch request granted.
     */
    private Set<String> lockBill(Collection<Long> billIdCollection, String entityType) {
        List<String> lockIds = billIdCollection.stream().distinct().map(String::valueOf).
                collect(Collectors.toList());
        Map<String, Boolean> lockResult = MutexServiceHelper.batchRequest(lockIds, entityType,
                "_collect_");
        Set<String> successLockIds = new HashSet<>(lockIds.size());
        for (Map.Entry<String, Boolean> entry : lockResult.entrySet()) {
            String key = entry.getKey();
            if (entry.getValue()) {
                successLockIds.add(key);
            }
        }
        return successLockIds;
    }

    /**
     * Packs entity type, rows, operate type and status into the parameter map, then registers
     * FpmETLUpdateDataService under tmc/fpm in an async global session on the tmc route.
     */
    private void reverseWriteTableSts(String entityType, String operateType, Integer operateStatus, List<Map<String, Object>> syncDataList) {
        CommonParam param = new CommonParam();
        param.put("__ENTITY_TYPE", entityType);
        param.put("__DATA", syncDataList);
        param.put("__OPERATE_TYPE", operateType);
        param.put("__OPERATE_STATUS", operateStatus);
        ECGlobalSession.begin("fpm_etlupdate", DBRoute.of("tmc"), true);
        ECGlobalSession.setAsync(true);
        ECGlobalSession.register("tmc", "fpm", "FpmETLUpdateDataService", param);
    }

    /**
     * Both statements set fabandonstatus and fdiscard to '1'; UPDATE_SQL matches by source bill,
     * DISCARD_SQL by row id.
     */
    private static final String UPDATE_SQL = "update t_fpm_inoutcollect set fabandonstatus = '1', fdiscard = '1' ,fabandonreason = ?, fsynctime = ? where fsourcebillid = ? and fsourcebill = ? and fabandonstatus = '0';";
    private static final String DISCARD_SQL = "update t_fpm_inoutcollect set fabandonstatus = '1', fdiscard = '1' ,fabandonreason = ?, fsynctime = ? where fid = ? and fabandonstatus = '0';";
}

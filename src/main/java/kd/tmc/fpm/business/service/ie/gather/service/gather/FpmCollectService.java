/*
 * Collects source bills into the budget platform for a list of intelligent gather schemes and logs
 * each scheme's run. collect groups the schemes by source bill entity, discards flagged
 * balance-pool entries once per entity, then runs doWork for each scheme. doWork pages through
 * matching bill ids in ascending order and, on incremental runs, skips bills whose sync status is
 * not 0. It locks each bill, passes the locked bills to FpmCollectTransfer inside a new
 * transaction and registers an asynchronous ETL update for the gathered ids. syncedRecordIdSet
 * lives for the whole instance, so an id is registered for sync at most once across pages and
 * schemes.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather;

import com.google.common.collect.Sets;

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
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncData;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncDataManager;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.service.ie.gather.convert.GatherLoggerConvert;
import kd.tmc.fpm.business.service.ie.gather.convert.IEGatherSchemeDataConvert;
import kd.tmc.fpm.business.service.ie.gather.helper.MetadateDealHelper;
import kd.tmc.fpm.business.service.ie.gather.helper.SchemeGatherHelper;
import kd.tmc.fpm.business.service.ie.gather.model.GatherLogger;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.BalancePoolDiscardService;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.ICollectStrategy;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * @Description 预算平台的数组采集服务类
 */
public class FpmCollectService {

    private static final Log logger = LogFactory.getLog(FpmCollectService.class);

    /**
     * Used when the scheme's batch size is 0.
     */
    private static final int DEFAULT_PAGE_SIZE = 800;

    /**
     * Mark passed to both the batch lock request and the batch release; the two calls must use the
     * same mark for the release to match the locks.
     */
    public static final String MUTEXLOCK_MARK = "_collect_";

    /**
     * 待处理的方案实体列表
     */
    private List<Long> schemeIdList;

    /**
     * Supplies the organisation set that limits the query and the user recorded on transfers and
     * logs.
     */
    private ICollectStrategy strategy;

    /**
     * 预算平台采集服务
     * @param schemeIdList 待处理的方案实体列表
     * @param strategy 不同形态的采集服务不同的处理对象
     */
    public FpmCollectService(List<Long> schemeIdList, ICollectStrategy strategy) {
        this.schemeIdList = schemeIdList;
        this.strategy = strategy;
        // The set is created here and kept for the instance's whole life; doWork only ever adds to
        // it.
        syncedRecordIdSet = new HashSet<>(8);
    }


    /**
     * 用于记录「目前已经被记录待同步的记录」
     */
    private Set<Long> syncedRecordIdSet;

    /**
     * 采集数据入口
     * @param entireCollect 是否为全量采集，若为增量，进行增量判断
     */
    public void collect(boolean entireCollect) {
        // 按照源单据分类采集方案
        List<IntelligentGatherScheme> schemes = IEGatherSchemeDataConvert.getSmartCollectScheme(new HashSet<>(schemeIdList));
        // Grouping by source bill lets each entity's discard step and sync-data manager be handled
        // once for all of its schemes.
        Map<String, List<IntelligentGatherScheme>> groupedMap = schemes.stream().collect(
                Collectors.groupingBy(IntelligentGatherScheme::getSourceBill));

        for (Map.Entry<String, List<IntelligentGatherScheme>> entry : groupedMap.entrySet()) {
            String entityType = entry.getKey();

            /* 处理预算余额池的废弃 */
            Map<String, SyncDataManager> dataMgrMap = new HashMap<>(8);
            // Discards are applied before any scheme of this entity is gathered.
            SyncDataManager syncDataMgr = new SyncDataManager(entityType);
            List<SyncData> discardList = syncDataMgr.getDiscardIdList();
            if (discardList.size() > 0)
                BalancePoolDiscardService.getInstance().discard(entityType, discardList, new Date());
            /* 业务数据缓存 */
            SyncDataManager mgr = dataMgrMap.computeIfAbsent(entityType, SyncDataManager::new);

            for (IntelligentGatherScheme scheme : entry.getValue()){
                doWork(scheme, mgr, entireCollect);
            }

        }
    }

    /**
     * 对接数据中心，获取数据
     * 将数据记录/日志 + 缓存保存
     * @param scheme
     */
    public void doWork(IntelligentGatherScheme scheme, SyncDataManager syncDataManager, boolean entireCollect) {
        // 分页大小
        int pageSize = scheme.getBatchSize() == 0 ? DEFAULT_PAGE_SIZE : scheme.getBatchSize();
        // Counts rows returned by conversion across all pages, not distinct bills, and is reported
        // in the log.
        int billCount = 0;
        logger.info(String.format("%s 采集方案开始采集：采集分页大小为-> %d，开始采集时间为 -> %s", scheme.getName(), pageSize,
                DateUtils.formatString(new Date(), "yyyyMMdd HH:mm:ss")));
        // Stays null unless an exception stops the run; the log takes it as the break reason.
        String breakError = null;
        // Collects records from every page of the scheme, so later steps that read it see earlier
        // pages too.
        List<GatherRecord> records = new ArrayList<>(10);
        // 获取源单据实体
        MainEntityType sourceMainEntityType = MetadataServiceHelper.getDataEntityType(scheme.getSourceBill());
        // Assumes the source entity is a bill type; its bill-number property labels the gather
        // records.
        String numberProp = ((BillEntityType) sourceMainEntityType).getBillNo();
        String mainOrg = sourceMainEntityType.getMainOrg();
        // Starts as an empty set so the log still has an organisation set if getMainOrgSet throws.
        Set<Long> orgs = Sets.newHashSetWithExpectedSize(0);
        try {
            // 获取采集服务所对应的组织
            orgs = strategy.getMainOrgSet(scheme);
            // 提取出主要的QFilter返回给后面
            CRCondition applyFilter = SerializationUtils.fromJsonString(scheme.getApplyCondi(), CRCondition.class);
            // The same attribute set drives the query columns and the later conversion, so they
            // stay aligned.
            Set<String> attrs = SchemeGatherHelper.collectQueryAttr(scheme, sourceMainEntityType, applyFilter);
            String queryProps = String.join(",", attrs);
            logger.info(String.format("本次需要查询的属性有：%s", queryProps));
            // 适用条件处理
            FilterBuilder filterBuilder = new FilterBuilder(sourceMainEntityType, applyFilter.getFilterCondition(), true);
            filterBuilder.buildFilter(true);
            QFilter qFilter = filterBuilder.getQFilter();
            // A null filter means the scheme has no apply condition, and the whole scheme is
            // aborted rather than reading every bill.
            if (qFilter == null) {
                throw new KDBizException(ResManager.loadKDString(
                        "异常：适用条件为空，检查插件校验", "FpmCollectService_0",
                        "tmc-fpm-business", new Object[0]));
            }
            // A null organisation set means no organisation restriction is added.
            if (orgs != null) {
                qFilter.and(new QFilter(mainOrg, "in", orgs));
            }
            logger.info(String.format("适用条件过滤 QFilter：%s", qFilter));

            // 进行分页的变量 lastId
            long lastId = 0L;
            // Keyset paging: ids come sorted ascending and the next page asks for id > lastId,
            // e.g. a page of ids 1 to 800 gives a next query of id > 800; the loop ends only on an
            // empty page.
            while (true) {
                QFilter pageFilter = new QFilter("id", ">", lastId);
                String entityName = scheme.getSourceBill();
                DynamicObjectCollection idCollection = QueryServiceHelper.query(entityName, "id", new QFilter[]{pageFilter, qFilter}, "id", pageSize);

                // Returning here still runs the outer finally, which saves the log.
                if (idCollection.isEmpty()) {
                    return;
                }
                // lastId advances before any filtering, so the continue below still moves on to
                // the next page.
                lastId = idCollection.get(idCollection.size() - 1).getLong("id");

                // 待处理的单据id
                Set<Long> waitSyncIdSet = idCollection.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());

                // 缓存判断，如果为增量采集，结合状态判断
                List<SyncData> syncInfo = syncDataManager.getSyncInfo(new ArrayList<>(waitSyncIdSet));
                Map<Long, SyncData> syncMap = new HashMap<>(8);
                for (SyncData syncData : syncInfo) {
                    // A full run keeps every id; an incremental run keeps only status 0. Ids with
                    // no sync info stay in the wait set, and syncMap keeps prior info so its
                    // version can be reused.
                    if (entireCollect || syncData.getStatus() == 0) {
                        syncMap.put(syncData.getId(), syncData);
                    } else {
                        waitSyncIdSet.remove(syncData.getId());
                    }
                }

                // 若待处理的单据集合为空，直接进行下一次处理
                if (waitSyncIdSet.isEmpty()) {
                    continue;
                }

                // 获取源单据
                QFilter idFilter = new QFilter("id", "in", waitSyncIdSet);
                // The apply filter is applied again with the id filter.
                DataSet dsn = ORM.create().queryDataSet(FpmCollectService.class.getName(), entityName, queryProps, new QFilter[]{idFilter, qFilter});
                Tuple<DynamicObjectCollection, Map<String, DynamicProperty>> tuple = MetadateDealHelper.toPlainDynamicObject(dsn, attrs, scheme);

                // 生成动态对象，进行原始数据转换
                DynamicObjectCollection rets = tuple.item1;
                DynamicObject[] bills = rets.toArray(new DynamicObject[0]);
                billCount += rets.size();

                // 转换过程放在这里，往下正常执行
                Map<String, List<DynamicObject>> billMap = Arrays.stream(bills)
                        .filter(Objects::nonNull)
                        .collect(Collectors.groupingBy(bill -> bill.getString("id")));
                List<String> lockIds = new ArrayList<>(billMap.keySet());
                // The result maps each id to whether its lock was obtained.
                Map<String, Boolean> lockResult = MutexServiceHelper.batchRequest(lockIds, scheme.getSourceBill(), MUTEXLOCK_MARK);
                Set<String> successLockIds = new HashSet<>();
                Set<String> failedLockIds = new HashSet<>();
                try {
                    // 事务提交
                    try(final TXHandle tx = TX.requiresNew()) {
                        try {
                            for (Map.Entry<String, Boolean> entry : lockResult.entrySet()) {
                                String key = entry.getKey();
                                if (entry.getValue()) {
                                    successLockIds.add(key);
                                } else {
                                    failedLockIds.add(key);
                                }
                            }
                            // 对加锁失败的情况进行记录
                            if (failedLockIds.size()>0) {
                                for (String failedLockId : failedLockIds) {
                                    // The first row of the bill is enough to build its failure
                                    // record.
                                    DynamicObject sourceBill = billMap.get(failedLockId).get(0);
                                    // 注意国际化
                                    String message = String.format(
                                            ResManager.loadKDString("单据【%1$s】正在采集中，无法重复进行采集",
                                                    "FpmCollectService_1",
                                                    "tmc-fpm-business", new Object[0]), sourceBill.getString("id"));
                                    // The record is marked unsuccessful, so the bill is left out
                                    // of the success set below.
                                    GatherRecord gatherRecord = GatherLoggerConvert.createGatherRecord(sourceBill, message, Boolean.FALSE, true, numberProp);
                                    records.add(gatherRecord);
                                }
                            }

                            // 本次转换所得的单据对象中，需要进行业务处理的
                            DynamicObject[] needGatherBills = Arrays.stream(bills).filter(Objects::nonNull)
                                    .filter(bill -> successLockIds.contains(bill.getString("id")))
                                    .toArray(DynamicObject[]::new);

                            /* 业务转换调用处，加锁判断 */
                            FpmCollectTransfer transfer = new FpmCollectTransfer(scheme, strategy.getUser(), new Date());
                            // 获取下面的记录
                            List<GatherRecord> gatherRecordLst = transfer.transfer(needGatherBills, tuple.item2);

                            /* ETL 需要更新记录的数据 */
                            // 添加当前记录的日志信息
                            records.addAll(gatherRecordLst);
                            // 采集成功的单据id集合
                            Set<Long> successIdSet = records.stream().filter(GatherRecord::getExecuteResult).map(GatherRecord::getSourceBillId).collect(Collectors.toSet());
                            // 创建参数
                            CommonParam param = new CommonParam();
                            List<Map<String, Object>> syncDataList = new ArrayList<>(waitSyncIdSet.size());
                            // 处理之后的待处理数据集合
                            waitSyncIdSet = successIdSet;
                            // 过滤掉已经记录待同步的单据id
                            waitSyncIdSet.removeAll(syncedRecordIdSet);
                            if (!waitSyncIdSet.isEmpty()) {
                                for (Long dataId : waitSyncIdSet) {
                                    SyncData prevSyncInfo = syncMap.get(dataId);
                                    Map<String, Object> syncInfoMap = new HashMap<>();
                                    syncInfoMap.put("__KEY_DATA_ID", dataId);
                                    // Defaults to 1 when the bill has no prior sync info;
                                    // otherwise the previous version is sent unchanged.
                                    int version = 1;
                                    if (prevSyncInfo!=null) {
                                        version = prevSyncInfo.getVersion();
                                    }
                                    syncInfoMap.put("__KEY_VERSION", version);
                                    syncDataList.add(syncInfoMap);
                                }
                                param.put("__ENTITY_TYPE", entityName);
                                param.put("__DATA", syncDataList);
                                param.put("__OPERATE_TYPE", "UPDATE");
                                // Registers the FpmETLUpdateDataService call asynchronously with
                                // the entity type, the id/version list and an UPDATE operation.
                                ECGlobalSession.begin("fpm_etlupdate", DBRoute.of("tmc"), true);
                                ECGlobalSession.setAsync(true);
                                ECGlobalSession.register("tmc","fpm", "FpmETLUpdateDataService", param);
                            }
                        } catch (Exception ex) {
                            // 事务回滚
                            tx.markRollback();
                            throw ex;
                        }
                    }
                } finally {
                    // 无论事务是否成功提交，都释放全局锁
                    MutexServiceHelper.batchRelease(new ArrayList<>(successLockIds), scheme.getSourceBill(), MUTEXLOCK_MARK);
                }
                // Marked as registered only after the transaction block closes without an
                // exception.
                syncedRecordIdSet.addAll(waitSyncIdSet);
            }
        } catch (Exception e) {
            // Any exception stops the whole scheme; its stack trace becomes the log's break error.
            logger.error("采集中断异常，排查：",e);
            breakError = ExceptionUtils.getStackTrace(e);
        } finally {
            // The log is built whether paging finished or was interrupted, from the count, error,
            // records and organisations gathered so far.
            GatherLogger gatherLogger = GatherLoggerConvert.createGatherLogger(billCount, breakError, records, orgs, scheme);
            DynamicObject gatherLoggerDy = GatherLoggerConvert.convert(gatherLogger, strategy.getUser());
            // Saved outside the per-page transactions, so it is kept even when a page rolled back.
            TmcDataServiceHelper.save(new DynamicObject[]{gatherLoggerDy});
        }
    }
}

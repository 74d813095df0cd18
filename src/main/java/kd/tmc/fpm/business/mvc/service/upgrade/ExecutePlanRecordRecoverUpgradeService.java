/*
 * Rebuilds the lock and actual amounts of report data by replaying successful plan execution
 * records. updateData reads the records from fpm_executeplan in createtime order inside one new
 * transaction and hands them to doUpdate in batches. For each batch, doUpdate loads the matched
 * report data (from the LRU cache when present, otherwise by query) and clears its amounts. It
 * then feeds each record's amount into a per-system ControlAmountCache and adds the resulting
 * differences to the report data. Finally it recalculates related data and writes lock and actual
 * amounts back with one SQL update per row. The LRU cache lets later batches reuse report data
 * objects already loaded or recalculated by earlier ones.
 */
package kd.tmc.fpm.business.mvc.service.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.LRUCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.dataproc.save.impl.SyncShrekReportDataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.upgrade.DataResetConfig;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.business.mvc.service.control.factory.RelateReportDataManagerFactory;
import kd.tmc.fpm.business.mvc.service.control.factory.UpgradeConfigParserFactory;
import kd.tmc.fpm.business.mvc.service.upgrade.manage.DataResetManager;
import kd.tmc.fpm.business.service.rpc.param.IParam;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DataSetUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 根据执行计划记录恢复编制数据的金额数据
 */
public class ExecutePlanRecordRecoverUpgradeService implements IUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(ExecutePlanRecordRecoverUpgradeService.class);

    /**
     * Set only by the parameter-driven constructor; it stays null when the instance is built
     * directly from a DataResetConfig.
     */
    private IParam param;
    private IReportDataQueryService reportDataQueryService;
    private IDataSaveService dataSaveService;
    private DataResetConfig dataResetConfig;
    private DataResetManager dataResetManager;
    /**
     * Report data keyed by id, holding at most 1024 entries. doUpdateData fills it with every row
     * it writes, and getReportDataList checks it before querying.
     */
    private LRUCache<Long, ReportData> lruCache = new LRUCache<>(1024);

    public ExecutePlanRecordRecoverUpgradeService(IParam param) {
        this.param = param;
        this.reportDataQueryService = new ReportDataQueryService();
        this.dataSaveService = new SyncShrekReportDataSaveServiceImpl(new DataSaveServiceImpl());
        // The parser chosen for the parameter must produce a DataResetConfig, or this cast throws
        // ClassCastException.
        this.dataResetConfig = (DataResetConfig) UpgradeConfigParserFactory.getConfigParser(this.param).parse(this.param);
        this.dataResetManager = new DataResetManager(this.dataResetConfig);
    }

    /**
     * 手工创建service实例时使用该构造函数
     *
     * @param dataResetConfig 恢复策略配置
     */
    public ExecutePlanRecordRecoverUpgradeService(DataResetConfig dataResetConfig) {
        // Leaves param null. Everything else, including the DataResetManager, is built from the
        // supplied config, as in the other constructor.
        this.reportDataQueryService = new ReportDataQueryService();
        this.dataSaveService = new SyncShrekReportDataSaveServiceImpl(new DataSaveServiceImpl());

        this.dataResetConfig = dataResetConfig;
        this.dataResetManager = new DataResetManager(this.dataResetConfig);
    }

    @Override
    public void updateData() {
        // The DataSet is opened outside the transaction and closed in the finally block, so it is
        // released even when a batch throws.
        DataSet dataSet = getDataSet();
        try {
            // All batches run inside one new transaction. A failed result is turned into a
            // KDBizException after the lambda returns.
            FpmOperateResult<Object> result = CommonUtils.processInTransactionRequiresNew(() -> {
                long total = 0;
                int count = 0;
                List<PlanExecuteRecord> planExecuteRecordList = new ArrayList<>(10000);
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    PlanExecuteRecord convert = convert(next);
                    planExecuteRecordList.add(convert);
                    count++;
                    // Flushes a full batch. For example, with batch size 500 and 1200 rows,
                    // doUpdate runs with 500, 500 and then 200 records, and total ends at 1200. If
                    // the batch size is zero or negative, count never equals it, so every row
                    // waits for the final call.
                    if (count == dataResetConfig.getBatchSize()) {
                        //批量执行
                        doUpdate(planExecuteRecordList);
                        // The list is reused for the next batch, so doUpdate must finish with it
                        // before it is cleared.
                        planExecuteRecordList.clear();
                        total += count;
                        count = 0;
                    }
                }
                // Handles the remainder that did not fill a batch, and is skipped when the row
                // count was an exact multiple of the batch size.
                if (EmptyUtil.isNoEmpty(planExecuteRecordList)) {
                    total += count;
                    doUpdate(planExecuteRecordList);
                }
                LOGGER.info("已完成，执行记录总条数：{}", total);
                return FpmOperateResult.success();
            });
            if (!result.isSuccess()) {
                throw new KDBizException(String.join(",", result.getMessageList()));
            }
        } finally {
            DataSetUtil.closeDataSet(dataSet);
        }
    }

    /**
     * Records with a null matched list are left out of the grouping. A report data id repeated
     * across records collapses to a single entry in its system's set.
     */
    private void doUpdate(List<PlanExecuteRecord> planExecuteRecordList) {
        // 按体系分组收集匹配的编制数据id
        Map<Long, Set<Long>> systemReportDataIdMap = planExecuteRecordList.stream()
                .map(PlanExecuteRecord::getMatchedReportDataList).filter(Objects::nonNull)
                .flatMap(Collection::stream).collect(Collectors
                        .groupingBy(ReportData::getSystemId, Collectors.mapping(ReportData::getId, Collectors.toSet())));
        List<ReportData> reportDataList = getReportDataList(systemReportDataIdMap);
        //1. 重置金额为0
        dataResetManager.clearAmt(reportDataList);
        // If the same id comes back twice, the first object wins, so all later lookups use one
        // instance per id.
        Map<Long, ReportData> reportDataMap = reportDataList.stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
        ControlAmountCache controlAmountCache = getControlAmountCache(reportDataList);
        //更新缓存
        updateControlAmountCache(planExecuteRecordList, reportDataMap, controlAmountCache);
        //更新
        doUpdateData(reportDataMap, controlAmountCache);
    }

    /**
     * Works one system at a time. Ids found in the LRU cache are taken from it and removed from
     * the list still to be queried.
     */
    private List<ReportData> getReportDataList(Map<Long, Set<Long>> systemReportDataIdMap) {
        List<ReportData> allReportDataList = new ArrayList<>(1024);
        for (Map.Entry<Long, Set<Long>> entry : systemReportDataIdMap.entrySet()) {
            List<Long> reportDataIdList = new ArrayList<>(entry.getValue());
            List<ReportData> cachedList = new ArrayList<>(reportDataIdList.size());
            Set<Long> cachedId = new HashSet<>(reportDataIdList.size());
            reportDataIdList.forEach(dataId -> {
                ReportData reportData = lruCache.get(dataId);
                if (Objects.nonNull(reportData)) {
                    cachedId.add(dataId);
                    cachedList.add(reportData);
                }
            });
            reportDataIdList.removeIf(cachedId::contains);
            // When every id of a system is cached, no query is made for that system.
            if (EmptyUtil.isEmpty(reportDataIdList)) {
                allReportDataList.addAll(cachedList);
                continue;
            }
            // Only the uncached ids are queried, with dimensions, and the cached objects are then
            // appended to the query result.
            List<ReportData> reportDataList = reportDataQueryService.queryReportData(t -> {
                t.setIdList(reportDataIdList);
                //需要维度
                t.setNeedDimIfValueIsNotEmpty(true);
            });
            reportDataList.addAll(cachedList);
            allReportDataList.addAll(reportDataList);
        }
        return allReportDataList;
    }

    /**
     * Records are applied in list order, which follows the createtime order of the source query.
     * Each record's amount goes through rd.getReportActAmount for every matched report data.
     */
    private void updateControlAmountCache(List<PlanExecuteRecord> planExecuteRecordList, Map<Long, ReportData> reportDataMap, ControlAmountCache controlAmountCache) {
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecordList) {
            BigDecimal reportActAmount = planExecuteRecord.getActAmount();
            List<ReportData> matchedReportDataList = planExecuteRecord.getMatchedReportDataList();
            PlanExecuteOpType executeOpType = planExecuteRecord.getExecuteOpType();
            if (dataResetConfig.isDetailLog()) {
                LOGGER.info("执行记录：{}，执行操作：{}，执行额度：{}", planExecuteRecord.getRecordNumber(), planExecuteRecord.getExecuteOpType(), reportActAmount);
            }
            //预占写入或释放更新预占金额，写入、释放或更新操作更新实占金额
            for (ReportData reportData : matchedReportDataList) {
                ReportData rd = reportDataMap.get(reportData.getId());
                // Matched ids that could not be loaded are skipped instead of failing the batch.
                if (rd == null) {
                    continue;
                }
                // Pre-occupy write and release change the lock amount, while write, release and
                // update change the actual amount. Any other operation type leaves the cache
                // untouched.
                if (executeOpType == PlanExecuteOpType.PRE_OCCUPY_WRITE || executeOpType == PlanExecuteOpType.PRE_OCCUPY_RELEASE) {
                    controlAmountCache.updateLockAmount(rd.getId(), rd.getReportActAmount(reportActAmount));
                    if (dataResetConfig.isDetailLog()) {
                        LOGGER.info("编制数据id：{},缓存额度：{}", rd.getId(), controlAmountCache.getAvailableLockAmt(rd.getId()));
                    }
                } else if (executeOpType == PlanExecuteOpType.WRITE || executeOpType == PlanExecuteOpType.RELEASE || executeOpType == PlanExecuteOpType.UPDATE) {
                    controlAmountCache.updateActAmount(rd.getId(), rd.getReportActAmount(reportActAmount));
                    if (dataResetConfig.isDetailLog()) {
                        LOGGER.info("编制数据id：{},缓存额度：{}", rd.getId(), controlAmountCache.getAvailableActAmt(rd.getId()));
                    }
                }
            }
        }
    }

    /**
     * Report data is grouped by system, and the single cache is initialised once per group with
     * that system id.
     */
    private ControlAmountCache getControlAmountCache(List<ReportData> reportDataList) {
        Map<Long, List<ReportData>> systemReportDataMap = reportDataList.stream()
                .collect(Collectors.groupingBy(ReportData::getSystemId));
        ControlAmountCache controlAmountCache = new ControlAmountCache();
        for (Map.Entry<Long, List<ReportData>> entry : systemReportDataMap.entrySet()) {
            controlAmountCache.init(entry.getValue(), entry.getKey());
        }
        return controlAmountCache;
    }

    private void doUpdateData(Map<Long, ReportData> reportDataMap, ControlAmountCache controlAmountCache) {
        // getUpdateData yields the amount entries and their lock and actual differences. Only ids
        // still present in reportDataMap are turned back into report data.
        List<ControlAmountCache.AmountInfo> updateAmountInfoList = controlAmountCache.getUpdateData();
        if (dataResetConfig.isDetailLog()) {
            LOGGER.info("updateAmountInfoList:{}", updateAmountInfoList);
        }
        //取出有金额变动的编制数据
        List<ReportData> needUpdateReportDataList = updateAmountInfoList.stream().map(ControlAmountCache.AmountInfo::getReportDataId)
                .map(reportDataMap::get).filter(Objects::nonNull).collect(Collectors.toList());
        // The relate manager is chosen from the changed report data before their amounts are
        // adjusted.
        IRelateReportDataManager relateReportDataManager = RelateReportDataManagerFactory.getRelateReportDataManager(needUpdateReportDataList);
        Map<Long, ControlAmountCache.AmountInfo> amountInfoMap = updateAmountInfoList.stream()
                .collect(Collectors.toMap(ControlAmountCache.AmountInfo::getReportDataId, Function.identity(), (a, b) -> a));
        //累加差额到编制数据
        for (ReportData reportData : needUpdateReportDataList) {
            ControlAmountCache.AmountInfo amountInfo = amountInfoMap.get(reportData.getId());
            reportData.addLockAmt(amountInfo.getLockDiffAmt());
            reportData.addActAmt(amountInfo.getActDiffAmt());
        }
        if (dataResetConfig.isDetailLog()) {
            LOGGER.info("获取关联数据管理器，数据大小：{}，：{}", needUpdateReportDataList.size(), needUpdateReportDataList.stream().map(rd -> String.join(",", rd.getId().toString(), rd.getLockAmt().toPlainString(), rd.getActAmt().toPlainString())).collect(Collectors.toList()));
        }
        //查询所有关联数据，用于计算新的关联结果
        List<ReportData> relateReportDataListBySource = relateReportDataManager.getRelateReportDataListBySourceCanDiff(needUpdateReportDataList);
        //重新计算数据
        relateReportDataListBySource.addAll(needUpdateReportDataList);
        List<ReportData> reportDataList = relateReportDataManager.reCalculateRelateDataByDAGAndCompletionIndex(relateReportDataListBySource);
        if (dataResetConfig.isDetailLog()) {
            LOGGER.info("重算DAG后的数据结果，数据大小：{}，：{}", reportDataList.size(), reportDataList.stream().map(rd -> String.join(",", rd.getId().toString(), rd.getLockAmt().toPlainString(), rd.getActAmt().toPlainString())).collect(Collectors.toList()));
        }
        //添加前面更新了本身金额的数据
        reportDataList.addAll(needUpdateReportDataList);
        if (dataResetConfig.isDetailLog()) {
            LOGGER.info("重算DAG后的所有数据结果，数据大小：{}，：{}", reportDataList.size(), reportDataList.stream().map(rd -> String.join(",", rd.getId().toString(), rd.getLockAmt().toPlainString(), rd.getActAmt().toPlainString())).collect(Collectors.toList()));
        }
        // Every row about to be written is cached, so later batches reuse these objects instead of
        // querying them again.
        reportDataList.forEach(rd -> lruCache.put(rd.getId(), rd));

        // Writes happen within the same batch, before the caller clears and refills its record
        // list.
        updateDataBase(reportDataList);
    }

    private void updateDataBase(List<ReportData> updateData) {
        // resetData runs first, then the SQL update, and a failed result is raised as a
        // KDBizException.
        FpmOperateResult<Object> result = CommonUtils.processInTransaction(() -> {
            dataResetManager.resetData(updateData);
            dataSaveService.updateAndCheckResult(() ->
                            "update t_fpm_reportdatamain set flockamt=? ,frealamt=? where fentryid=?"
                    , updateData, (t, d) -> {
                        // Parameters are added in placeholder order: lock amount, actual amount,
                        // then entry id.
                        d.add(t.getLockAmt());
                        d.add(t.getActAmt());
                        d.add(t.getId());
                    });
            return FpmOperateResult.success();
        });
        if (!result.isSuccess()) {
            throw new KDBizException(String.join(",", result.getMessageList()));
        }
    }


    /**
     * Only records that are not deleted and ended successfully are read. System, bill and report
     * type filters apply only when their config lists are non-empty.
     */
    private DataSet getDataSet() {
        String selectFields = String.join(",", "id", "bodysys.id", "billno", "createtime", "relaterecordid", "originalrecordid", "bizbillid",
                "reportdataid", "matchedreportdataids", "rate", "realamt", "planexecuteop");
        QFilter qFilter = new QFilter("deleteflag", "=", "0")
                .and("executeoperatorstatus", "=", PlanExecuteStatus.SUCCESSFUL.getValue());
        if (EmptyUtil.isNoEmpty(dataResetConfig.getSystemIds())) {
            qFilter = qFilter.and("bodysys.id", "in", dataResetConfig.getSystemIds());
        }
        if (EmptyUtil.isNoEmpty(dataResetConfig.getBillIds())) {
            qFilter = qFilter.and("bizbillid", "in", dataResetConfig.getBillIds());
        }
        if (EmptyUtil.isNoEmpty(dataResetConfig.getReportTypeIds())) {
            qFilter = qFilter.and("reporttype.id", "in", dataResetConfig.getReportTypeIds());
        }
        // A period set takes precedence. Without one, createtime must fall within the configured
        // start and end dates, both inclusive.
        if (CollectionUtils.isNotEmpty(dataResetConfig.getPeriodSet())) {
            qFilter = qFilter.and("reportperiod", "in", dataResetConfig.getPeriodSet());
        } else {
            qFilter = qFilter.and("createtime", ">=", dataResetConfig.getStartDate())
                    .and("createtime", "<=", dataResetConfig.getEndDate());
        }

        LOGGER.info("查询条件：{}", qFilter);
        // Sorting by createtime makes the replay in updateControlAmountCache follow the order in
        // which the operations happened.
        return QueryServiceHelper.queryDataSet("queryExecutePlanRecord", "fpm_executeplan", selectFields,
                new QFilter[]{qFilter}, "createtime");
    }

    public PlanExecuteRecord convert(Row row) {
        PlanExecuteRecord planExecuteRecord = new PlanExecuteRecord();
        planExecuteRecord.setId(row.getLong("id"));
        planExecuteRecord.setRecordNumber(row.getString("billno"));
        planExecuteRecord.setRelateRecordId(row.getLong("relaterecordid"));
        planExecuteRecord.setOriginalRecordId(row.getLong("originalrecordid"));
        planExecuteRecord.setRate(row.getBigDecimal("rate"));
        planExecuteRecord.setActAmount(row.getBigDecimal("realamt"));
        // The stored operation number is mapped to a PlanExecuteOpType, which then decides whether
        // the amount replays as lock or actual.
        planExecuteRecord.setExecuteOpType(ITypeEnum.getByNumber(row.getString("planexecuteop"), PlanExecuteOpType.class));
        planExecuteRecord.setSystemId(row.getLong("bodysys.id"));

        BillBizInfo billBizInfo = new BillBizInfo();
        billBizInfo.setBillId(row.getLong("bizbillid"));
        planExecuteRecord.setBillBizInfo(billBizInfo);

        ReportData reportData = new ReportData();
        reportData.setId(row.getLong("reportdataid"));
        String reportDataIds = row.getString("matchedreportdataids");
        // A null or blank id string yields an empty matched list.
        String[] split = (reportDataIds == null || reportDataIds.trim().isEmpty()) ? new String[0] : reportDataIds.split(",");
        List<ReportData> reportDataList = new ArrayList<>(split.length);
        for (String reportDataId : split) {
            ReportData rd = new ReportData();
            // Each comma-separated token must be a plain long. A token such as " 13" or an empty
            // piece between commas makes Long.parseLong throw.
            long id = Long.parseLong(reportDataId);
            rd.setId(id);
            // The record's system id is copied onto each matched item, because doUpdate groups the
            // items by system.
            rd.setSystemId(planExecuteRecord.getSystemId());
            reportDataList.add(rd);
        }
        // Duplicate ids within one record are removed, so for example "5,5,7" keeps ids 5 and 7.
        planExecuteRecord.setMatchedReportDataList(CommonUtils.getDistinctList(reportDataList, ReportData::getId));
        return planExecuteRecord;
    }

}

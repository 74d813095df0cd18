/*
 * Rebuilds the lock and actual amounts of plan report data by replaying successful plan execute
 * records, then records how the repair went on an inspection log. inspectDataRepair runs doRepair
 * and then updateStatus. doRepair streams the execute records in creation order and hands them to
 * doUpdate in batches. doUpdate loads the matched report data, clears its amounts, replays each
 * record into a ControlAmountCache, applies the differences, recalculates related data and saves
 * each row. The instance fields are shared state: lruCache carries saved report data from one
 * batch to the next, and successIdList collects saved ids, which updateStatus later uses to mark
 * pending inspection entries.
 */
package kd.tmc.fpm.business.mvc.service.inspection.repair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.inspection.InspectDateRange;
import kd.tmc.fpm.business.domain.model.inspection.log.RepairRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.upgrade.DataResetConfig;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.control.factory.RelateReportDataManagerFactory;
import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;
import kd.tmc.fpm.business.mvc.service.upgrade.manage.DataResetManager;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DataSetUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 金额一致性数据修复服务
 */
public class AmtConsistencyDataRepairService implements IInspectDataRepair {

    /**
     * Both services are obtained from FpmServiceFactory in the constructor. dataSaveService runs
     * every SQL update in this class.
     */
    private final IDataSaveService dataSaveService;
    private final IReportDataQueryService reportDataQueryService;

    private final Log logger = LogFactory.getLog(AmtConsistencyDataRepairService.class);

    /**
     * Sized at 1024 and filled in doUpdateData with recalculated report data. getReportDataList
     * reads it first, so data touched by an earlier batch is reused instead of queried again.
     */
    private final LRUCache<Long, ReportData> lruCache = new LRUCache<>(1024);

    /**
     * Number of execute records sent to each doUpdate call. For example, 2500 records give batches
     * of 1000, 1000 and a final 500.
     */
    public final static int BATCH_SIZE = 1000;

    /**
     * 修复成功的报表数据id列表
     */
    List<Long> successIdList;

    /**
     * One repair record per service instance, created in the constructor. Its success and failure
     * counts are filled and it is saved in updateStatus.
     */
    private RepairRecord repairRecord;

    /**
     * successIdList is never cleared, so ids accumulate over every repair run on the same
     * instance.
     */
    public AmtConsistencyDataRepairService() {
        dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
        reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        successIdList = new ArrayList<>(1024);
        initRepairRecord();
    }

    private void initRepairRecord() {
        repairRecord = new RepairRecord();
        // The id comes from DB.genGlobalLongId, the date is the current time and the executor is
        // the current user from RequestContext.
        repairRecord.setId(DB.genGlobalLongId());
        repairRecord.setRepairDate(new Date());
        repairRecord.setExecuteMan(RequestContext.get().getCurrUserId());
    }

    @Override
    public FpmOperateResult<Object> inspectDataRepair(RepairContext repairContext) {
        // The result starts as success and is set to false only when updateStatus reports that at
        // least one pending entry was not repaired.
        FpmOperateResult<Object> fpmOperateResult = FpmOperateResult.success();
        try {
            doRepair(repairContext);
            if (!updateStatus(repairContext)) {
                fpmOperateResult.setSuccess(false);
            }
        } catch (Exception e) {
            // Any exception from doRepair or updateStatus is replaced by this KDBizException with
            // a localized generic message.
            throw new KDBizException(ResManager.loadKDString("执行数据修复失败，请稍后再试或联系管理员。", "RepairDataTask_1", "tmc-fpm-business",  new Object[]{}));
        }

        return fpmOperateResult;
    }

    private void doRepair(RepairContext repairContext) {
        // 构建数据重置配置
        DataResetConfig dataResetConfig = new DataResetConfig();
        // The reset config covers the single system in the context. Its report types are the
        // distinct period type ids of the inspected period members.
        dataResetConfig.setResetData(true);
        dataResetConfig.getSystemIds().add(repairContext.getSystem().getId());
        InspectDateRange inspectDateRange = repairContext.getInspectDateRange();
        List<PeriodMember> allPeriodMemberList = inspectDateRange.getAllPeriodMemberList();
        Set<Long> periodTypeId = allPeriodMemberList.stream().map(PeriodMember::getPeriodTypeId).collect(Collectors.toSet());
        dataResetConfig.setReportTypeIds(periodTypeId);
        // With a non-empty period set, getDataSet filters on reportperiod instead of a createtime
        // range.
        dataResetConfig.setPeriodSet(inspectDateRange.getAllPeriodMemberIdList());
        DataResetManager dataResetManager = new DataResetManager(dataResetConfig);
        // The data set is opened before the transaction starts and is closed in the finally block,
        // whether the transaction succeeds, fails or throws.
        DataSet dataSet = getDataSet(dataResetConfig);
        try {
            // All batches run inside one new transaction. total is used only for the final log
            // line.
            FpmOperateResult<Object> result = CommonUtils.processInTransactionRequiresNew(() -> {
                long total = 0;
                int count = 0;
                List<PlanExecuteRecord> planExecuteRecordList = new ArrayList<>(10000);
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    PlanExecuteRecord convert = convert(next);
                    planExecuteRecordList.add(convert);
                    // The pre-increment makes the batch flush on exactly the 1000th record, after
                    // which the list and the counter are reset.
                    if (++count == BATCH_SIZE) {
                        doUpdate(planExecuteRecordList, dataResetManager);
                        planExecuteRecordList.clear();
                        total += count;
                        count = 0;
                    }
                }
                // Flushes the remainder that did not fill a whole batch. When the row count is an
                // exact multiple of BATCH_SIZE the list is empty here and nothing more is written.
                if (EmptyUtil.isNoEmpty(planExecuteRecordList)) {
                    total += count;
                    doUpdate(planExecuteRecordList, dataResetManager);
                }
                logger.info("已完成，执行记录总条数：{}", total);

                return FpmOperateResult.success();
            });

            // A failed transaction result becomes a KDBizException carrying the joined messages.
            // inspectDataRepair then catches it and rethrows its own message.
            if (!result.isSuccess()) {
                throw new KDBizException(String.join(",", result.getMessageList()));
            }

        } finally {
            DataSetUtil.closeDataSet(dataSet);
        }
    }

    /**
     * Matched report data ids are grouped by system id. For example, records in system 10 matching
     * ids {1,2} and {2,3} give {10: {1,2,3}}, so each report data is loaded once per batch.
     */
    private void doUpdate(List<PlanExecuteRecord> planExecuteRecordList, DataResetManager dataResetManager) {
        // 按主体分别获取报表数据
        Map<Long, Set<Long>> systemReportDataIdMap = planExecuteRecordList.stream().map(PlanExecuteRecord::getMatchedReportDataList)
                .filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.groupingBy(ReportData::getSystemId, Collectors.mapping(ReportData::getId, Collectors.toSet())));

        List<ReportData> reportDataList = getReportDataList(systemReportDataIdMap);
        // 清除金额
        dataResetManager.clearAmt(reportDataList);

        // If the same id appears more than once, the first occurrence is kept.
        Map<Long, ReportData> reportDataMap = reportDataList.stream().collect(
                Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
        // 回填金额
        ControlAmountCache controlAmountCache = getControlAmountCache(reportDataList);
        // This must run after the cache is initialised from the loaded data, since it adds amounts
        // on top of that baseline.
        updateControlAmountCache(planExecuteRecordList, reportDataMap, controlAmountCache);

        doUpdateData(reportDataMap, controlAmountCache, dataResetManager);
    }

    private List<ReportData> getReportDataList(Map<Long, Set<Long>> systemReportDataIdMap) {
        List<ReportData> allReportDataList = new ArrayList<>(1024);
        for (Map.Entry<Long, Set<Long>> entry : systemReportDataIdMap.entrySet()) {
            // For each system, ids already held in lruCache are served from it and removed from
            // the list to query, so only uncached ids reach the query service.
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
            if (EmptyUtil.isEmpty(reportDataIdList)) {
                return cachedList;
            }
            // 查询当前id的报表数据
            List<ReportData> reportDataList = reportDataQueryService.queryReportData(t -> {
                t.setIdList(reportDataIdList);
                // 维度值非空时带出维度
                t.setNeedDimIfValueIsNotEmpty(true);
            });
            // Cached entries are appended to the query result, so each system contributes both
            // fetched and cached report data.
            reportDataList.addAll(cachedList);
            allReportDataList.addAll(reportDataList); // 要更新的报表数据。
        }
        return allReportDataList;
    }

    /**
     * 获取需要更新的金额
     *
     * @param planExecuteRecordList 执行记录列表
     * @param reportDataMap         执行记录的报表数据
     * @param controlAmountCache    回填用的内存缓存类
     */
    private void updateControlAmountCache(List<PlanExecuteRecord> planExecuteRecordList, Map<Long, ReportData> reportDataMap, ControlAmountCache controlAmountCache) {
        // Each record's realamt is passed through rd.getReportActAmount for every matched report
        // data that was loaded. It goes to the lock amount for pre-occupy write or release, and to
        // the actual amount for write, release or update. Any other op type adds nothing.
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecordList) {
            BigDecimal reportActAmount = planExecuteRecord.getActAmount();
            List<ReportData> matchedReportDataList = planExecuteRecord.getMatchedReportDataList();
            PlanExecuteOpType executeOpType = planExecuteRecord.getExecuteOpType();
            for (ReportData reportData : matchedReportDataList) {
                Long reportDataId = reportData.getId();
                // Matched ids that were not loaded into the map are skipped.
                if (!reportDataMap.containsKey(reportDataId)) {
                    continue;
                }
                ReportData rd = reportDataMap.get(reportDataId);
                if (executeOpType == PlanExecuteOpType.PRE_OCCUPY_WRITE
                        || executeOpType == PlanExecuteOpType.PRE_OCCUPY_RELEASE) {
                    controlAmountCache.updateLockAmount(rd.getId(), rd.getReportActAmount(reportActAmount));
                } else if (executeOpType == PlanExecuteOpType.WRITE
                        || executeOpType == PlanExecuteOpType.RELEASE
                        || executeOpType == PlanExecuteOpType.UPDATE) {
                    controlAmountCache.updateActAmount(rd.getId(), rd.getReportActAmount(reportActAmount));
                }
            }
        }
    }

    private ControlAmountCache getControlAmountCache(List<ReportData> reportDataList) {
        // 分主体初始化缓存
        Map<Long, List<ReportData>> systemReportDataMap = reportDataList.stream().collect(Collectors.groupingBy(ReportData::getSystemId));
        ControlAmountCache controlAmountCache = new ControlAmountCache();
        for (Map.Entry<Long, List<ReportData>> entry : systemReportDataMap.entrySet()) {
            controlAmountCache.init(entry.getValue(), entry.getKey());
        }
        return controlAmountCache;
    }

    /**
     * 更新数据
     *
     * @param reportDataMap      需要更新的报表数据map
     * @param controlAmountCache 填充的缓存类
     * @param dataResetManager   重置服务
     */
    private void doUpdateData(Map<Long, ReportData> reportDataMap, ControlAmountCache controlAmountCache, DataResetManager dataResetManager) {
        // Only report data the cache reports as changed is updated. Ids absent from reportDataMap
        // are dropped by the null filter.
        List<ControlAmountCache.AmountInfo> updateAmountInfoList = controlAmountCache.getUpdateData();
        List<ReportData> needUpdateReportDataList = updateAmountInfoList.stream()
                .map(ControlAmountCache.AmountInfo::getReportDataId)
                .map(reportDataMap::get).filter(Objects::nonNull).collect(Collectors.toList());

        // 重新计算关联报表数据
        IRelateReportDataManager relateReportDataManager = RelateReportDataManagerFactory.getRelateReportDataManager(needUpdateReportDataList);
        // If the cache returns the same id twice, only the first AmountInfo is applied.
        Map<Long, ControlAmountCache.AmountInfo> amountInfoMap = updateAmountInfoList.stream()
                .collect(Collectors.toMap(ControlAmountCache.AmountInfo::getReportDataId, Function.identity(), (a, b) -> a));
        for (ReportData reportData : needUpdateReportDataList) {
            ControlAmountCache.AmountInfo amountInfo = amountInfoMap.get(reportData.getId());
            // The lock and actual differences from the cache are added to the report data held in
            // memory, before related data is recalculated from it.
            reportData.addLockAmt(amountInfo.getLockDiffAmt());
            reportData.addActAmt(amountInfo.getActDiffAmt());
        }
        // Related report data is fetched from the manager, and the directly updated data is
        // appended so that the recalculation works over both.
        List<ReportData> relateReportDataListBySource = relateReportDataManager.getRelateReportDataListBySourceCanDiff(needUpdateReportDataList);
        relateReportDataListBySource.addAll(needUpdateReportDataList);
        List<ReportData> reportDataList = relateReportDataManager.reCalculateRelateDataByDAGAndCompletionIndex(relateReportDataListBySource);
        // The write list holds whatever the recalculation returned plus the directly updated data.
        // Each entry is cached by id so the next batch starts from these values.
        reportDataList.addAll(needUpdateReportDataList);
        reportDataList.forEach(rd -> {
            ReportData data = lruCache.put(rd.getId(), rd);
        });
        updateDataBase(reportDataList, dataResetManager);
    }

    /**
     * 更新数据库
     *
     * @param updateData     要更新数据库的报表数据
     * @param dataResetManager 重置服务
     */
    private void updateDataBase(List<ReportData> updateData, DataResetManager dataResetManager) {
        // 错误信息
        List<String> errorMsg = new ArrayList<>(10);
        // Each report data is reset and written in its own transaction, so one failure does not
        // stop the rest. Only successful ids reach successIdList.
        for (ReportData reportData : updateData) {
            FpmOperateResult<ReportData> result = CommonUtils.processInTransaction(() -> {
                // 只对要更新的报表数据进行事务
                List<ReportData> reportDataList = Collections.singletonList(reportData);
                dataResetManager.resetData(reportDataList);
                // Writes the lock amount and actual amount of the row whose fentryid equals the
                // report data id. Parameters are bound in the order flockamt, frealamt, fentryid.
                dataSaveService.updateAndCheckResult(() -> "update t_fpm_reportdatamain set flockamt=? ,frealamt=? where fentryid=?", reportDataList, (t, d) -> {
                    d.add(t.getLockAmt());
                    d.add(t.getActAmt());
                    d.add(t.getId());
                });
                return FpmOperateResult.success(reportData);
            });
            // 记录失败信息与修复成功的报表数据id
            if (!result.isSuccess()) {
                // Only the first message of a failed result is kept.
                errorMsg.add(result.getMessageList().get(0));
            } else {
                successIdList.add(result.getData().getId());
            }
        }

        // Failures are logged at info level and not thrown. They surface later only as FAILED
        // entries in updateStatus.
        if (errorMsg.size() != 0) {
            logger.info("数据修复失败：{}", String.join(",", errorMsg));
        }
    }

    private DataSet getDataSet(DataResetConfig dataResetConfig) {
        // Only records that are not deleted and whose execute status is SUCCESSFUL are read. The
        // other filters are added only when their config value is non-empty.
        String selectFields = String.join(",", "id", "bodysys.id", "billno", "createtime", "relaterecordid", "originalrecordid", "bizbillid", "reportdataid", "matchedreportdataids", "rate", "realamt", "planexecuteop");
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

        if (CollectionUtils.isNotEmpty(dataResetConfig.getPeriodSet())) {
            qFilter = qFilter.and("reportperiod", "in", dataResetConfig.getPeriodSet());
        } else {
            qFilter = qFilter.and("createtime", ">=", dataResetConfig.getStartDate())
                    .and("createtime", "<=", dataResetConfig.getEndDate());
        }
        logger.info("查询条件：{}", qFilter);
        // Rows come back sorted by createtime, so records are replayed in the order they were
        // created.
        return QueryServiceHelper.queryDataSet("queryExecutePlanRecord", "fpm_executeplan",
                selectFields, new QFilter[]{qFilter}, "createtime");
    }

    /**
     * Maps one execute record row into a PlanExecuteRecord. The matched report data stubs carry
     * only an id and the record's system id, which is all doUpdate needs for grouping.
     */
    public PlanExecuteRecord convert(Row row) {
        PlanExecuteRecord planExecuteRecord = new PlanExecuteRecord();
        planExecuteRecord.setId(row.getLong("id"));
        planExecuteRecord.setRecordNumber(row.getString("billno"));
        planExecuteRecord.setRelateRecordId(row.getLong("relaterecordid"));
        planExecuteRecord.setOriginalRecordId(row.getLong("originalrecordid"));
        // 执行比例
        planExecuteRecord.setRate(row.getBigDecimal("rate"));
        // 执行金额
        planExecuteRecord.setActAmount(row.getBigDecimal("realamt"));
        // 执行方向
        planExecuteRecord.setExecuteOpType(ITypeEnum.getByNumber(row.getString("planexecuteop"), PlanExecuteOpType.class));
        planExecuteRecord.setSystemId(row.getLong("bodysys.id"));
        // 业务信息
        BillBizInfo billBizInfo = new BillBizInfo();
        billBizInfo.setBillId(row.getLong("bizbillid"));
        planExecuteRecord.setBillBizInfo(billBizInfo);
        // 执行记录对应的报表数据
        ReportData reportData = new ReportData();
        reportData.setId(row.getLong("reportdataid"));
        String reportDataIds = row.getString("matchedreportdataids");
        // For example, "5,7,5" gives ids 5 and 7 after the distinct step. Long.parseLong throws
        // NumberFormatException on an empty or non-numeric piece.
        String[] split = reportDataIds.split(",");
        List<ReportData> reportDataList = new ArrayList<>(split.length);

        for (String reportDataId : split) {
            ReportData rd = new ReportData();
            long id = Long.parseLong(reportDataId);
            rd.setId(id);
            rd.setSystemId(planExecuteRecord.getSystemId());
            reportDataList.add(rd);
        }

        // Duplicate ids are removed by getDistinctList, keyed on the report data id.
        planExecuteRecord.setMatchedReportDataList(CommonUtils.getDistinctList(reportDataList, ReportData::getId));
        return planExecuteRecord;
    }

    private boolean updateStatus(RepairContext repairContext) {
        Long inspectionLogId = repairContext.getInspectionLogId();
        String repairResultProp = String.join(".", "entry_consistency_error", "e_cons_repairresult");
        String reportDataProp = String.join(".", "entry_consistency_error", "e_cons_reportdataid");
        QFilter qFilter = new QFilter(repairResultProp, "=", InspectionRepairResult.PENDING.getNumber())
                .and(new QFilter("id", "=", inspectionLogId));

        // Reads the report data ids of this log's consistency entries that are still PENDING.
        DynamicObjectCollection pendingRecords = QueryServiceHelper.query("fpm_inspection_log", reportDataProp, new QFilter[]{qFilter});
        List<Long> pendingReportDataIdList = pendingRecords.stream()
                .map(dy->dy.getLong(reportDataProp))
                .collect(Collectors.toList());
        // For example, pending {1,2,3} with successes {1,3} marks 1 and 3 REPAIRED and 2 FAILED.
        // The log is then FAILED and the method returns false.
        List<Long> updateToSuccessList = pendingReportDataIdList.stream().filter(successIdList::contains).collect(Collectors.toList());
        List<Long> updateToFailList = pendingReportDataIdList.stream().filter(id-> !successIdList.contains(id)).collect(Collectors.toList());

        int failCount = updateToFailList.size();
        int successCount = updateToSuccessList.size();
        // The log becomes FAILED if any pending entry failed. With no pending entries it becomes
        // REPAIRED, with both counts at zero.
        String repairResult = failCount > 0 ? InspectionRepairResult.FAILED.getNumber() : InspectionRepairResult.REPAIRED.getNumber();

        dataSaveService.updateAndCheckResult(()->"update t_fpm_inspect_log_cons set frepairresult=?  where freportdataid=?", updateToSuccessList, (t, d)->{
            d.add(InspectionRepairResult.REPAIRED.getNumber());
            d.add(t);
        });

        dataSaveService.updateAndCheckResult(()->"update t_fpm_inspect_log_cons set frepairresult=?  where freportdataid=?", updateToFailList, (t, d)->{
            d.add(InspectionRepairResult.FAILED.getNumber());
            d.add(t);
        });

        // The statement behind this constant receives the overall result first and then the
        // inspection log id.
        dataSaveService.updateAndCheckResult(IDataSaveService.Constants.INSPECTION_LOG_REPAIR_RESULT_UPDATE, Collections.singletonList(inspectionLogId), (t, d)->{
            d.add(repairResult);
            d.add(t);
        });

        repairRecord.setFailedCount(failCount);
        repairRecord.setSuccessCount(successCount);
        // The repair record is saved as entry data of the inspection log, with the counts computed
        // above.
        dataSaveService.saveEntryDataThrow(Collections.singletonList(repairRecord), repairContext.getInspectionLogId());
        return failCount <= 0;
    }
}

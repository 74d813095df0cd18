/*
 * Builds and adjusts budget plan execute records for one control run, drawing all shared state
 * from the ControlContext passed in: the operation type, the amount cache, the control trace map
 * and the request and trace ids. A record is created from a ControlExecuteParam and immediately
 * split into per-report-data holding entries. Creating it also posts signed amounts into the
 * context's ControlAmountCache, either as lock (pre-occupy) or actual amounts. Release copies are
 * derived from existing records with negated amounts. Trace records are looked up by a
 * "billId#systemId" key, with sorted traces and loaded reports cached per instance, and changed
 * records plus pending cache amounts are gathered into a ControlUpdateInfo.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTracePlanRecordSort;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.RecordWithoutHoldingInfo;
import kd.tmc.fpm.business.domain.model.control.WaitConsumeInfo;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ExecContrCompareParamDTO;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections4.MapUtils;

/**
 * 预算管控策略代理类
 */
public class ControlStrategyDelegate {

    /**
     * Shared per-run state; every method reads the op type, amount cache or trace map from here,
     * so one instance serves one context.
     */
    private ControlContext controlContext;

    /**
     * Used only by getReportMap and getReportById to load reports.
     */
    private IReportRepository repository = new ReportRepository();

    /**
     * Lazily filled by getReportMap and extended one report at a time by getReportById; stays null
     * until first use.
     */
    private Map<Long, Report> reportMap;
    /**
     * 将控制轨迹的执行记录按 日期先后排序
     */
    private Map<String, ControlTracePlanRecordSort> controlTracePlanRecordSortMap;

    public ControlStrategyDelegate(ControlContext controlContext) {
        this.controlContext = controlContext;
    }

    private static final Log logger = LogFactory.getLog(ControlStrategyDelegate.class);

    /**
     * 创建执行记录实体
     * @param controlExecuteParam
     * @return
     */
    public PlanExecuteRecord createPlanExecuteRecord(ControlExecuteParam controlExecuteParam) {
        PlanExecuteRecord planExecuteRecord = new PlanExecuteRecord();
        // Each new record takes a fresh global id; the holding entries created below take their
        // own ids.
        planExecuteRecord.setId(DB.genGlobalLongId());
        planExecuteRecord.setAccurateMatch(controlExecuteParam.isAccurateMatch());
        planExecuteRecord.setVersion("");
        planExecuteRecord.setDbRouteKey(controlContext.getDbRouteKey());
        planExecuteRecord.setExecuteOpType(controlContext.getPlanExecuteOpType());
        BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
        planExecuteRecord.setBillBizInfo(billBizInfo);
        planExecuteRecord.setMatchRuleId(controlExecuteParam.getMatchRule().getId());
        planExecuteRecord.setActAmount(controlExecuteParam.getExecuteActAmount());
        // Original delete and execute status start equal to the current ones, recording the state
        // the record was created in.
        planExecuteRecord.setDeleteStatus(Boolean.FALSE);
        planExecuteRecord.setOriginalDeleteStatus(planExecuteRecord.getDeleteStatus());
        planExecuteRecord.setExecuteStatus(PlanExecuteStatus.WITHHOLDING);
        planExecuteRecord.setOriginalExecuteStatus(planExecuteRecord.getExecuteStatus());
        planExecuteRecord.setSystemId(controlExecuteParam.getSystemId());
        planExecuteRecord.setReportOrgId(controlExecuteParam.getReportOrgId());
        planExecuteRecord.setExecuteDate(DateUtils.getCurrentDate());
        planExecuteRecord.setReportData(controlExecuteParam.getReportData());
        planExecuteRecord.setRate(controlExecuteParam.getRate());
        planExecuteRecord.setRateDate(controlExecuteParam.getRateDate());
        planExecuteRecord.setBizOpName(controlContext.getOpName());
        planExecuteRecord.setDetailMatchInfo(controlExecuteParam.getDetailMatchInfo());
        List<ReportData> matchedReportDataList = controlExecuteParam.getMatchedReportDataList();
        planExecuteRecord.setMatchedReportDataList(matchedReportDataList);
        planExecuteRecord.setDetailMatchedDimIdS(controlExecuteParam.getDetailMatchedDimIdS());
        planExecuteRecord.setFloatMatchedDimIdS(controlExecuteParam.getFloatMatchedDimIdS());
        planExecuteRecord.setReportTypeId(controlExecuteParam.getReportTypeId());
        // Only WRITE and PRE_OCCUPY_WRITE start with the whole actual amount unreleased; every
        // other op type leaves the unreleased amount unset.
        if (controlContext.getPlanExecuteOpType() == PlanExecuteOpType.WRITE
                || controlContext.getPlanExecuteOpType()==PlanExecuteOpType.PRE_OCCUPY_WRITE) {
            planExecuteRecord.setUnReleaseAmt(planExecuteRecord.getActAmount());
        }
        // The trace id is looked up per bill, so all records of one bill in this context share it.
        planExecuteRecord.setControlTraceId(controlContext.getControlTraceId(billBizInfo.getBillId()));
        planExecuteRecord.setRequestId(controlContext.getRequestId());
        // Must run after the actual amount and matched report data are set, since it reads both.
        // Flags come from the context op type: pre-occupy types post to lock amounts, and
        // PRE_OCCUPY_DELETE and CANCEL post negated amounts. Building a record therefore already
        // changes the amount cache.
        generateWithHoldingInfo(planExecuteRecord, isOccupy(), isPositive());
        planExecuteRecord.setBizCurrencyId(controlExecuteParam.getBizCurrencyId());
        // 当前执行记录对应的原执行记录 id
        PlanExecuteRecord originalPlanExecuteRecord = controlExecuteParam.getOriginalPlanExecuteRecord();
        // Set only when the param came through fillMatchInfo or otherwise carries a source record;
        // otherwise the link stays empty.
        if (Objects.nonNull(originalPlanExecuteRecord)) {
            planExecuteRecord.setOriginalRecordId(originalPlanExecuteRecord.getId());
        }
        return planExecuteRecord;
    }

    private boolean isOccupy() {
        return isOccupy(controlContext.getPlanExecuteOpType());
    }

    public boolean isOccupy(PlanExecuteOpType planExecuteOpType) {
        // Only the three PRE_OCCUPY types count as occupying; WRITE, RELEASE, CANCEL and any other
        // type post to actual amounts.
        switch (planExecuteOpType) {
            case PRE_OCCUPY_DELETE:
            case PRE_OCCUPY_WRITE:
            case PRE_OCCUPY_RELEASE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Note that RELEASE and PRE_OCCUPY_RELEASE are not "release" here, so they stay positive; only
     * PRE_OCCUPY_DELETE and CANCEL flip the sign.
     */
    private boolean isPositive() {
        return !isRelease(controlContext.getPlanExecuteOpType());
    }

    private boolean isRelease() {
        return isRelease(controlContext.getPlanExecuteOpType());
    }

    public boolean isRelease(PlanExecuteOpType planExecuteOpType) {
        // Only PRE_OCCUPY_DELETE and CANCEL return true.
        switch (planExecuteOpType) {
            case PRE_OCCUPY_DELETE:
            case CANCEL:
                return true;
            default:
                return false;
        }

    }

    public PlanExecuteRecord getReleasePlanExecuteRecord(PlanExecuteRecord planExecuteRecord, PlanExecuteRecord waitReleaseRecord, PlanExecuteOpType planExecuteOpType) {
        // Releases the whole actual amount of the record being released.
        return getReleasePlanExecuteRecord(planExecuteRecord,waitReleaseRecord,planExecuteOpType,waitReleaseRecord.getActAmount());
    }

    public PlanExecuteRecord getReleasePlanExecuteRecord(PlanExecuteRecord planExecuteRecord, PlanExecuteRecord waitReleaseRecord, PlanExecuteOpType planExecuteOpType, BigDecimal waitReleaseAmt) {
        // Builds the release record as a copy of the record being released, linked back to it
        // through the original record id and forward to the triggering record through the related
        // record id.
        PlanExecuteRecord copy = waitReleaseRecord.copy(p -> {
            p.setBizOpName(planExecuteRecord.getBizOpName());
            //原执行记录
            p.setOriginalRecordId(waitReleaseRecord.getId());
            //关联执行记录
            p.setRelateRecordId(planExecuteRecord.getId());
            //执行操作类型
            p.setExecuteOpType(planExecuteOpType);
            // The record number is cleared so the copy does not carry the source record's number.
            p.setRecordNumber(null);
            BigDecimal actAmt = waitReleaseAmt;
            // Sign rule: RELEASE and PRE_OCCUPY_RELEASE store a negative amount, e.g.
            // waitReleaseAmt 100 gives -100, while CANCEL and PRE_OCCUPY_DELETE keep +100.
            if (planExecuteOpType == PlanExecuteOpType.RELEASE
                    || planExecuteOpType == PlanExecuteOpType.PRE_OCCUPY_RELEASE) {
                //如果是释放  释放金额取负
                actAmt = waitReleaseAmt.negate();
            }
            p.setActAmount(actAmt);
            // New holding entries are appended to the copy's own list, one per entry of the source
            // record.
            List<RecordWithoutHoldingInfo> withoutHoldingInfoList = p.getRecordWithoutHoldingInfoList();
            //为新记录重新生成id
            List<RecordWithoutHoldingInfo> recordWithoutHoldingInfoList = waitReleaseRecord.getRecordWithoutHoldingInfoList();
            // One id per source entry is fetched in a single batch and handed out in order by
            // poll.
            Deque<Long> idQueue = getIds(recordWithoutHoldingInfoList.size());
            Map<Long, ReportData> matchedReportDataMap = p.getMatchedReportDataMap();
            for (RecordWithoutHoldingInfo recordWithoutHoldingInfo : recordWithoutHoldingInfoList) {
                RecordWithoutHoldingInfo withoutHoldingInfo = new RecordWithoutHoldingInfo();
                withoutHoldingInfo.setId(idQueue.poll());
                Long reportDataId = recordWithoutHoldingInfo.getReportDataId();
                // The amount written here is always waitReleaseAmt negated and converted through
                // the report data, independent of the sign chosen for actAmt above. Pre-occupy
                // types set only the lock amount, while RELEASE and CANCEL set only the actual
                // amount. Any other op type leaves both unset. Every source entry's report data id
                // must be present in the copy's matched report data map.
                if (planExecuteOpType==PlanExecuteOpType.PRE_OCCUPY_RELEASE  ||  planExecuteOpType==PlanExecuteOpType.PRE_OCCUPY_DELETE) {
                    withoutHoldingInfo.setHoldLockAmt(matchedReportDataMap.get(reportDataId).getReportActAmount(waitReleaseAmt.negate()));
                }
                if (planExecuteOpType==PlanExecuteOpType.RELEASE || planExecuteOpType==PlanExecuteOpType.CANCEL) {
                    withoutHoldingInfo.setHoldActAmt(matchedReportDataMap.get(reportDataId).getReportActAmount(waitReleaseAmt.negate()));
                }
                withoutHoldingInfo.setReportDataId(reportDataId);
                withoutHoldingInfoList.add(withoutHoldingInfo);
            }
        });
        return copy;
    }

    /**
     * For size 0 the generator is not called and an empty deque is returned; polling it then
     * yields null.
     */
    private static Deque<Long> getIds(int size) {
        Deque<Long> idQueue = new LinkedList<>();
        if (size > 0) {
            long[] idArr = DB.genGlobalLongIds(size);
            for (long id : idArr) {
                idQueue.offer(id);
            }
        }
        return idQueue;
    }

    public PlanExecuteRecord generateRecordFormPlanExecuteRecord(PlanExecuteRecord planExecuteRecord, Consumer<PlanExecuteRecord> planExecuteRecordConsumer) {
        // The consumer adjusts the copy first, so the holding flags come from the copy's own op
        // type rather than the context's. Like record creation, this posts the copy's amounts into
        // the shared cache.
        PlanExecuteRecord actualGenOccupyRecord = planExecuteRecord.copy(planExecuteRecordConsumer);
        generateWithHoldingInfo(actualGenOccupyRecord, isOccupy(actualGenOccupyRecord.getExecuteOpType()), !isRelease(actualGenOccupyRecord.getExecuteOpType()));
        return actualGenOccupyRecord;
    }

    /**
     * 预算检查
     * 更新预算表的占用和实际预算情况
     *
     * @param planExecuteRecord
     */
    public void generateWithHoldingInfo(PlanExecuteRecord planExecuteRecord, boolean isOccupy, boolean isPositive) {
        List<ReportData> matchedReportDataList = planExecuteRecord.getMatchedReportDataList();
        ControlAmountCache controlAmountCache = controlContext.getControlAmountCache();
        // Example: actual amount 100 under CANCEL becomes -100 before it is converted per report
        // data.
        BigDecimal reportActAmount = planExecuteRecord.getActAmount();
        //是否更新编制表金额， false 需要取负金额
        reportActAmount = isPositive ? reportActAmount : reportActAmount.negate();
        //编制表在此次执行记录中的占用金额
        List<RecordWithoutHoldingInfo> recordWithoutHoldingInfoList = new ArrayList<>(matchedReportDataList.size());
        // Ids for all entries are fetched in one batch and consumed in list order.
        Deque<Long> ids = getIds(matchedReportDataList.size());
        for (ReportData reportData : matchedReportDataList) {
            RecordWithoutHoldingInfo recordWithoutHoldingInfo = new RecordWithoutHoldingInfo();
            // Each matched report data converts the shared amount to its own figure, so entries of
            // one record can hold different amounts.
            BigDecimal realReportActAmount = reportData.getReportActAmount(reportActAmount);
            //预占时，实际预算金额不变
            recordWithoutHoldingInfo.setHoldActAmt(isOccupy ? BigDecimal.ZERO : realReportActAmount);
            recordWithoutHoldingInfo.setId(ids.poll());
            //预占时，更新编制表预占金额
            recordWithoutHoldingInfo.setHoldLockAmt(isOccupy ? realReportActAmount : BigDecimal.ZERO);
            recordWithoutHoldingInfo.setReportDataId(reportData.getId());
            //预占时需要更新表的预占金额
            if (isOccupy) {
                controlAmountCache.updateLockAmount(reportData.getId(), realReportActAmount);
            } else {
                controlAmountCache.updateActAmount(reportData.getId(), realReportActAmount);
            }
            recordWithoutHoldingInfoList.add(recordWithoutHoldingInfo);
        }
        //设置解冻记录
        planExecuteRecord.setRecordWithoutHoldingInfoList(recordWithoutHoldingInfoList);
    }

    /**
     * 根据尚未解冻的预占执行记录，更新预占金额和实际金额
     *
     * @param withHoldingRecord
     */
    public void updateWithHoldingAmt(PlanExecuteRecord withHoldingRecord) {
        updateWithHoldingAmtByCache(controlContext.getControlAmountCache(), withHoldingRecord);
    }

    public void updateWithHoldingAmtByCache(ControlAmountCache controlAmountCache, PlanExecuteRecord withHoldingRecord) {
        // Amount and flags come from the record and the context op type.
        updateWithHoldingAmtByCache(controlAmountCache, withHoldingRecord,withHoldingRecord.getActAmount(), isRelease(), isOccupy());
    }

    public void updateWithHoldingAmtByCache(ControlAmountCache controlAmountCache, PlanExecuteRecord withHoldingRecord,BigDecimal amount) {
        updateWithHoldingAmtByCache(controlAmountCache, withHoldingRecord,amount, isRelease(), isOccupy());
    }

    public void updateWithHoldingAmt(PlanExecuteRecord withHoldingRecord,BigDecimal waitReleaseAmt, boolean isRelease,boolean isOccupy) {
        updateWithHoldingAmtByCache(controlContext.getControlAmountCache(), withHoldingRecord,waitReleaseAmt, isRelease, isOccupy);
    }

    public void updateWithHoldingAmt(PlanExecuteRecord withHoldingRecord, boolean isRelease,boolean isOccupy) {
        updateWithHoldingAmtByCache(controlContext.getControlAmountCache(), withHoldingRecord,withHoldingRecord.getActAmount(), isRelease, isOccupy);
    }

    public void updateWithHoldingAmt(PlanExecuteRecord withHoldingRecord,BigDecimal waitReleaseAmt) {
        updateWithHoldingAmtByCache(controlContext.getControlAmountCache(), withHoldingRecord,waitReleaseAmt, isRelease(), isOccupy());
    }

    public void updateWithHoldingAmtByCache(ControlAmountCache controlAmountCache, PlanExecuteRecord withHoldingRecord, BigDecimal waitReleaseAmt, boolean isRelease, boolean isOccupy) {
        List<RecordWithoutHoldingInfo> recordWithoutHoldingInfoList = withHoldingRecord.getRecordWithoutHoldingInfoList();
        // Indexes the record's matched report data by id; on duplicate ids the first one is kept.
        Map<Long, ReportData> reportDataMap = withHoldingRecord.getMatchedReportDataList().stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (k1, k2) -> k1));
        for (RecordWithoutHoldingInfo info : recordWithoutHoldingInfoList) {
            // Each holding entry's report data id must be among the matched report data. The
            // amount is converted per report data exactly as in generateWithHoldingInfo, so the
            // same record posts matching figures.
            BigDecimal waitReleaseAmtReal = reportDataMap.get(info.getReportDataId()).getReportActAmount(waitReleaseAmt);
            // With isRelease the converted amount is negated, e.g. 50 becomes -50, which undoes an
            // earlier +50 posting.
            BigDecimal holdLockAmt = isRelease ? waitReleaseAmtReal.negate() : waitReleaseAmtReal;
            //预占时更新预占金额，否则更新实际金额
            if (isOccupy) {
                controlAmountCache.updateLockAmount(info.getReportDataId(), holdLockAmt);
            } else {
                controlAmountCache.updateActAmount(info.getReportDataId(), holdLockAmt);
            }
        }
    }

    @Deprecated
    public List<ControlTraceInfo> sortedExecuteRecord(List<ControlTraceInfo> traceInfoList, PlanExecuteRecord baseRecord) {
        // Builds a parallel list of new trace infos that carry only the reordered record list;
        // other fields of the input infos are not copied.
        List<ControlTraceInfo> result = new ArrayList<>(traceInfoList.size());
        for (ControlTraceInfo controlTraceInfo : traceInfoList) {
            ControlTraceInfo currNewInfo = new ControlTraceInfo();
            List<PlanExecuteRecord> executeRecordList = controlTraceInfo.getExecuteRecordList();
            if (!CollectionUtils.isEmpty(executeRecordList)) {
                //维度相同
                List<PlanExecuteRecord> samDimPreOccRecordList = new ArrayList<>(16);
                //维度与金额都相同
                List<PlanExecuteRecord> samDimAndAmtPreOccRecordList = new ArrayList<>(16);

                // Records are first ordered by execute date, oldest first.
                executeRecordList =executeRecordList.stream().sorted(Comparator.comparing(PlanExecuteRecord::getExecuteDate)).collect(Collectors.toList());
                for (PlanExecuteRecord occupyRecord : executeRecordList) {
                    // Records without report data or already deleted are never classified and keep
                    // their date position.
                    if (occupyRecord.getReportData() == null || occupyRecord.getDeleteStatus()) {
                        continue;
                    }
                    ExecContrCompareParamDTO currWriteAmtCompareParam = new ExecContrCompareParamDTO(baseRecord);
                    ExecContrCompareParamDTO historyContrCompare = new ExecContrCompareParamDTO(occupyRecord);
                    // Compares the base record with each historical record; result 1 is not
                    // collected and leaves the record in date order.
                    int compareResult = currWriteAmtCompareParam.compare(historyContrCompare);
                    //0：同一预占记录
                    //1：另一个是包含的预占记录（范围小）
                    //2： 被包含的预占记录（范围大）
                    if (compareResult == 0) {
                        samDimAndAmtPreOccRecordList.add(occupyRecord);
                    }

                    if (compareResult == 2) {
                        samDimPreOccRecordList.add(occupyRecord);
                    }
                }

                // Broader matches (result 2) are moved to the front first, then exact matches
                // (result 0) are placed before them. The final order is exact matches, then
                // broader ones, then the rest by date, each group keeping its date order.
                if (!CollectionUtils.isEmpty(samDimPreOccRecordList)) {
                    executeRecordList.removeAll(samDimPreOccRecordList);
                    executeRecordList.addAll(0, samDimPreOccRecordList);
                }
                if (!CollectionUtils.isEmpty(samDimAndAmtPreOccRecordList)) {
                    executeRecordList.removeAll(samDimAndAmtPreOccRecordList);
                    executeRecordList.addAll(0, samDimAndAmtPreOccRecordList);
                }
                // The input trace info is also updated in place with the reordered list.
                controlTraceInfo.setExecuteRecordList(executeRecordList);
                currNewInfo.setExecuteRecordList(new ArrayList<>(executeRecordList));
            }
            result.add(currNewInfo);
        }
        return result;
    }

    /**
     * 程序对象，按执行时间将记录排序
     * @param traceInfoList
     * @param key
     * @return
     */
    public ControlTracePlanRecordSort sortedExecuteRecord(List<ControlTraceInfo> traceInfoList, String key) {
        logger.info("sortedExecuteRecord start");
        // An empty input returns a fresh empty sort and nothing is cached.
        if (EmptyUtil.isEmpty(traceInfoList)) {
            return ControlTracePlanRecordSort.getInstance(null);
        } else {
            // The cache map is created on first non-empty use.
            if (Objects.isNull(controlTracePlanRecordSortMap)) {
                controlTracePlanRecordSortMap = new HashMap<>(16);
            }
            // The first list seen for a key wins; later calls with the same key return the cached
            // sort and ignore the list passed in.
            ControlTracePlanRecordSort controlTracePlanRecordSort = controlTracePlanRecordSortMap.computeIfAbsent(key, k -> ControlTracePlanRecordSort.getInstanceByList(traceInfoList));
            logger.info("sortedExecuteRecord has traceInfo end");
            return controlTracePlanRecordSort;
        }
    }


    @Deprecated
    public List<PlanExecuteRecord> getControlTracePlanRecordFilterDelete(PlanExecuteRecord currentPlanExecuteRecord,ControlUpdateInfo controlUpdateInfo){
        BillBizInfo billBizInfo = currentPlanExecuteRecord.getBillBizInfo();
        // Same "billId#systemId" key as getControlTraceMapKey, built from the record instead of
        // the param.
        String key = String.join("#",billBizInfo.getBillId().toString(),currentPlanExecuteRecord.getSystemId().toString());
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = controlContext.getControlTraceInfoMap();
        List<ControlTraceInfo> controlTraceInfoList = controlTraceInfoMap.get(key);
        if (EmptyUtil.isEmpty(controlTraceInfoList)) {
            return Collections.emptyList();
        }
        // Filtering has a side effect: every non-deleted or deleted record with an update mark is
        // queued in controlUpdateInfo and its mark cleared. This happens before the system and
        // report type filters, so records those filters drop are queued too. It only runs when the
        // stream is collected.
        Predicate<PlanExecuteRecord> deleteFilter = planExecuteRecord -> {
            if (planExecuteRecord.isUpdate()){
                controlUpdateInfo.addUpdatePlanExecuteRecord(planExecuteRecord);
                planExecuteRecord.clearMark();
            }
            if (planExecuteRecord.getDeleteStatus()){
                return false;
            }
            return true;
        };
        return controlTraceInfoList.stream().filter(Objects::nonNull)
                .map(ControlTraceInfo::getExecuteRecordList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .filter(deleteFilter::test)
                //相同系统
                .filter(planExecuteRecord -> Objects.equals(planExecuteRecord.getSystemId(), currentPlanExecuteRecord.getSystemId()))
                //相同编制类型
                .filter(planExecuteRecord -> Objects.equals(planExecuteRecord.getReportTypeId(), currentPlanExecuteRecord.getReportTypeId()))
                .collect(Collectors.toList());
    }

    /**
     * 设置被消费的执行记录信息
     * @param planExecuteRecord
     */
    public void addWaitConsumeInfo(PlanExecuteRecord planExecuteRecord) {
        // Collects ids of records in this bill's traces that are not deleted, still withholding
        // and not yet tied to a related record, and stores them as the records this one waits to
        // consume.
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = controlContext.getControlTraceInfoMap();
        BillBizInfo billBizInfo = planExecuteRecord.getBillBizInfo();
        String key = String.join("#", billBizInfo.getBillId().toString(), planExecuteRecord.getSystemId().toString());
        // A bill with no trace entry gives an empty list, so the record gets an empty wait list
        // rather than none.
        List<ControlTraceInfo> controlTraceInfoList = controlTraceInfoMap.getOrDefault(key, Collections.emptyList());
        List<WaitConsumeInfo> waitConsumeInfoList = controlTraceInfoList.stream()
                .map(ControlTraceInfo::getExecuteRecordList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .filter(p -> !p.getDeleteStatus())
                .filter(p -> p.getExecuteStatus() == PlanExecuteStatus.WITHHOLDING)
                .filter(p -> EmptyUtil.isEmpty(p.getRelateRecordId()))
                .map(PlanExecuteRecord::getId)
                .map(WaitConsumeInfo::new)
                .collect(Collectors.toList());
        // Replaces any previous wait list on the record.
        planExecuteRecord.setWaitConsumeInfoList(waitConsumeInfoList);
    }

    /**
     * 获取分组key
     * @param billBizInfo
     * @param billMatchRule
     * @return
     */
    public String getGroupKey(BillBizInfo billBizInfo,BillMatchRule billMatchRule){
        return getGroupKey(billBizInfo,billMatchRule.getId());
    }

    /**
     * 获取分组key
     * @param billBizInfo
     * @param matchRuleId
     * @return
     */
    public String getGroupKey(BillBizInfo billBizInfo, Long matchRuleId) {
        // Builds "billId_entryId_ruleId", e.g. bill 10, entry 3, rule 7 gives "10_3_7"; without an
        // entry id it is "10_7".
        StringBuilder sb = new StringBuilder();
        //单据
        sb.append(billBizInfo.getBillId());
        Long entryId = billBizInfo.getEntryId();
        if (EmptyUtil.isNoEmpty(entryId)){
            sb.append("_");
            //分录
            sb.append(entryId);
        }
        sb.append("_");
        //匹配规则
        sb.append(matchRuleId);
        return sb.toString();
    }

    public Map<Long,Report> getReportMap(){
        // Returns the cached map only when it has entries; an empty result from the repository
        // causes a new query on the next call.
        if(MapUtils.isNotEmpty(reportMap) )return reportMap;
        Set<Long> reportIds = new HashSet<>(4);
        // Report ids come from both matched and related report data of every execute param in the
        // context, so one query covers the whole run.
        for (ControlExecuteParam controlExecuteParam : controlContext.getControlExecuteParamList()) {
            reportIds.addAll(controlExecuteParam.getMatchedReportDataList().stream().map(ReportData::getReportId).collect(Collectors.toSet()));
            //关联方案
            List<ReportData> relateReportDataList = controlExecuteParam.getRelateReportDataList();
            if (EmptyUtil.isNoEmpty(relateReportDataList)){
                reportIds.addAll(relateReportDataList.stream().map(ReportData::getReportId).collect(Collectors.toSet()));
            }
        }
        logger.info("查询编制表:{}",reportIds);
        reportMap = repository.getReportForControl(reportIds);
        return reportMap;
    }

    public Report getReportById(Long reportId){
        // Loads the bulk map first, then queries a single report on a miss. If that query finds
        // nothing, computeIfAbsent stores no entry and null is returned.
        getReportMap();
        return this.reportMap.computeIfAbsent(reportId,k->repository.getReportForControl(Collections.singleton(reportId)).get(reportId));
    }

    /**
     * 修复上一次中出现异常或未处理的记录
     * 异常执行记录，一些未清除的预占释放记录等
     * @param controlUpdateInfo
     */
    public void deleteErrorRecordIfNeed(ControlUpdateInfo controlUpdateInfo) {
        logger.info("删除异常执行记录....");
        // Walks every record in every trace of the context.
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = controlContext.getControlTraceInfoMap();
        controlTraceInfoMap.values()
                .stream()
                .flatMap(Collection::stream)
                .filter(Objects::nonNull).map(ControlTraceInfo::getExecuteRecordList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .filter(PlanExecuteRecord::isUpdate)
                .forEach(p -> {
                    logger.info("执行记录：{}为异常记录，执行删除", p.getId());
                    // The mark is cleared before queuing, so a second call does not queue the same
                    // record again unless it is marked anew.
                    p.clearMark();
                    controlUpdateInfo.addUpdatePlanExecuteRecord(p);
                });
    }

    /**
     * 填充预算表金额更新信息
     * @param controlUpdateInfo
     */
    public void fillCompleteControlUpdateInfo(ControlUpdateInfo controlUpdateInfo) {
        //处理预算表
        ControlAmountCache controlAmountCache = controlContext.getControlAmountCache();
        // Hands all pending amount changes accumulated in the cache during this run to the update
        // info.
        List<ControlAmountCache.AmountInfo> updateData = controlAmountCache.getUpdateData();
        controlUpdateInfo.addAllUpdateAmountInfo(updateData);
    }

    /**
     * 补全匹配列信息
     * @param controlExecuteParam
     * @param planExecuteRecord
     */
    public void fillMatchInfo(ControlExecuteParam controlExecuteParam, PlanExecuteRecord planExecuteRecord) {
        // Reverses createPlanExecuteRecord: the record's amount and match results are copied back
        // into the param, so a new record built from it reuses the earlier match.
        controlExecuteParam.setActAmount(planExecuteRecord.getActAmount(),true);
        controlExecuteParam.setDetailMatchInfo(planExecuteRecord.getDetailMatchInfo());
        controlExecuteParam.setMatchedReportDataList(planExecuteRecord.getMatchedReportDataList());
        controlExecuteParam.setDetailMatchedDimIdS(planExecuteRecord.getDetailMatchedDimIdS());
        controlExecuteParam.setFloatMatchedDimIdS(planExecuteRecord.getFloatMatchedDimIdS());
        // Dimension info starts from the system dimensions of the record's report data.
        DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBeanByFilter(planExecuteRecord.getReportData(), td -> td.getDimType().isSystemDim());
        //明细匹配维度位图
        if (EmptyUtil.isNoEmpty(planExecuteRecord.getDetailMatchedDimIdS())){
            BitMap<Long,Long> bitMap = new BitMap<>(16);
            bitMap.addValue(new HashSet<>(planExecuteRecord.getDetailMatchedDimIdS()),planExecuteRecord.getReportData().getId());
            controlExecuteParam.setDetailDimBitMap(bitMap);
        }
        // Each float-matched dimension is added with the value the report data holds for it.
        if (EmptyUtil.isNoEmpty(planExecuteRecord.getFloatMatchedDimIdS())){
            planExecuteRecord.getFloatMatchedDimIdS().forEach(dimId->dimensionInfoBean.addDimensionInfo(dimId,planExecuteRecord.getReportData().getDimValByDimensionId(dimId)));
        }
        controlExecuteParam.setDimensionInfoBean(dimensionInfoBean);
        controlExecuteParam.setReportData(planExecuteRecord.getReportData());
        // Makes a record later created from this param point back to this record through its
        // original record id.
        controlExecuteParam.setOriginalPlanExecuteRecord(planExecuteRecord);
        controlExecuteParam.setReportTypeId(planExecuteRecord.getReportTypeId());
        controlExecuteParam.setRate(planExecuteRecord.getRate());
        controlExecuteParam.setRateDate(planExecuteRecord.getRateDate());
        controlExecuteParam.setAccurateMatch(planExecuteRecord.getAccurateMatch());
        controlExecuteParam.setBizCurrencyId(planExecuteRecord.getBizCurrencyId());
    }


    /**
     * 处理已经存在未消费的预占减记录
     * @param controlUpdateInfo
     * @param controlTracePlanRecordSort
     */
    public void processCurrentHoldingRecordIfNeed(ControlUpdateInfo controlUpdateInfo, ControlTracePlanRecordSort controlTracePlanRecordSort,ControlExecuteParam controlExecuteParam) {
        logger.info("重入处理尚未消费的预扣减...");
        // Nothing to undo when the trace has no records.
        if (controlTracePlanRecordSort.isEmpty()) {
            return;
        }
        BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
        // Only records returned for the current op type and bill that are still withholding are
        // undone.
        List<PlanExecuteRecord> holdingRecordList = controlTracePlanRecordSort.getPlanExecuteRecords(controlContext.getPlanExecuteOpType(),controlExecuteParam.getBillBizInfo()).stream()
                .filter(Objects::nonNull)
                .filter(p -> p.getExecuteStatus() == PlanExecuteStatus.WITHHOLDING)
                .collect(Collectors.toList());
        logger.info("当前单据：{}存在尚未消费的预扣减记录：{}", billBizInfo.getBillNo(), holdingRecordList);
        if (EmptyUtil.isEmpty(holdingRecordList)) {
            return;
        }
        logger.info("本次操作重做，对上次未消费的预扣减记录直接删除....");


        // Each leftover withholding record is marked deleted and its amounts reversed in the cache
        // before it is queued and written back to the sort. For a WRITE op, !isRelease() is true,
        // so a record of 100 posts -100 to actual. Under PRE_OCCUPY_DELETE or CANCEL the flag is
        // false and the amounts are posted with their stored sign.
        for (PlanExecuteRecord holdingRecord : holdingRecordList) {
            //删除执行记录
            holdingRecord.setDeleteStatus(Boolean.TRUE);
            updateWithHoldingAmt(holdingRecord,!isRelease(),isOccupy());
            controlUpdateInfo.addUpdatePlanExecuteRecord(holdingRecord);
            // Keeps the cached sort in step so later lookups in this run see the record as
            // deleted.
            controlTracePlanRecordSort.updateRecord(holdingRecord);
        }
    }

    public String getControlTraceMapKey(ControlExecuteParam controlExecuteParam) {
        BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
        // Same key format used to read the context's control trace map.
        String key = String.join("#", billBizInfo.getBillId().toString(), controlExecuteParam.getSystemId().toString());
        return key;
    }

    /**
     * Compares in the direction of the occupied amount's sign. For a positive occupy amount, a
     * larger current amount gives true, e.g. 120 against 100. For zero or a negative amount, a
     * smaller one does, e.g. -80 against -50, or -1 against 0.
     */
    public boolean largeThan(BigDecimal currentActualAmt, BigDecimal occupyAmt) {
        if (occupyAmt.compareTo(BigDecimal.ZERO) > 0) {
            return currentActualAmt.compareTo(occupyAmt) > 0;
        }
        return currentActualAmt.compareTo(occupyAmt) < 0;
    }
}

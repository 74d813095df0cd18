/*
 * Prepares control trace data before control execution. For each bill and system in the parameter
 * list it loads trace info with its plan execute records, then builds a ControlAmountCache from
 * that info and sets unreleased amounts on occupy and write records. Finally it stores the trace
 * map and the cache on the ControlContext. Records with the same id are collapsed into one shared
 * instance across all bills, so a later change (unreleased amount, delete flag, route key) is seen
 * by every trace that holds that record. While the cache is built, withholding records whose
 * relate chain has no pending local message are marked deleted. Their held amounts go into the
 * cache with the negate flag set, and those of their downstream records go in with it cleared.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.RecordWithoutHoldingInfo;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.IControlTraceService;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DbRouteUtil;

/**
 * 链路信息回填处理器
 */
public class ControlTraceFillBackProcessor implements IControlExecuteParamPostProcessor {

    private static final Log logger = LogFactory.getLog(ControlTraceFillBackProcessor.class);

    /**
     * Supplies the trace info and its plan execute records for each bill and system; the predicate
     * passed to it decides which records are kept.
     */
    private final IControlTraceService controlTraceService = FpmServiceFactory.getBizService(IControlTraceService.class);

    /**
     * Used only to load the root records of relate chains that point outside the records already
     * loaded.
     */
    private final IControlRepository controlRepository = new ControlRepository();

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        logger.info("查询控制链路信息。。。。。");
        // The trace map must be loaded first, since the cache and the merge step both read its
        // records, and the context receives both results.
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = getControlTraceInfo(controlContext, controlExecuteParamList);

        logger.info("根据链路信息初始化金额缓存。。。。。");
        ControlAmountCache controlAmountCache = getControlAmountCache(controlTraceInfoMap);

        logger.info("合并链路上的释放金额到对应的预占或实占的未释放金额。。。。");
        // Runs after the cache is built, so the cache never sees the unreleased amounts set here;
        // it only sees the records' held-amount info.
        mergeReleaseAmtToWriteRecord(controlTraceInfoMap);
        controlContext.setControlTraceInfoMap(controlTraceInfoMap);
        controlContext.setControlAmountCache(controlAmountCache);
    }


    /**
     * 合并链路上的释放金额到对应的预占或实占的未释放金额
     * @param controlTraceInfoMap
     */
    private void mergeReleaseAmtToWriteRecord(Map<String, List<ControlTraceInfo>> controlTraceInfoMap) {
        for (List<ControlTraceInfo> controlTraceInfoList : controlTraceInfoMap.values()) {
            for (ControlTraceInfo traceInfo : controlTraceInfoList) {
                List<PlanExecuteRecord> executeRecordList = traceInfo.getExecuteRecordList();
                // Traces without records are skipped; a trace with records is processed on its
                // own, so release records only match occupy records in the same trace.
                if (EmptyUtil.isEmpty(executeRecordList)) {
                    continue;
                }
                mergeReleaseAmtToWriteRecord(executeRecordList);
            }
        }
    }

    /**
     * 合并链路上的释放金额到对应的预占或实占的未释放金额
     * @param executeRecordList
     */
    private void mergeReleaseAmtToWriteRecord(List<PlanExecuteRecord> executeRecordList) {

        // Only successful or holding records that are not marked deleted are counted. A record
        // deleted while the cache was built is therefore left out here.
        Map<PlanExecuteOpType, List<PlanExecuteRecord>> planExecuteOpTypeListMap =
                executeRecordList.stream().filter(p -> p.getExecuteStatus().isSuccessOrHolding())
                        .filter(p -> !p.getDeleteStatus())
                        .collect(Collectors.groupingBy(PlanExecuteRecord::getExecuteOpType));

        List<PlanExecuteRecord> occupyPlanExecuteRecords = planExecuteOpTypeListMap.getOrDefault(PlanExecuteOpType.PRE_OCCUPY_WRITE, Collections.emptyList());

        occupyPlanExecuteRecords.forEach(p -> p.setUnReleaseAmt(p.getActAmount()));

        List<PlanExecuteRecord> occupyReleasePlanExecuteRecords = planExecuteOpTypeListMap.getOrDefault(PlanExecuteOpType.PRE_OCCUPY_RELEASE, Collections.emptyList());

        // Release records are keyed by the id of the occupy record they release, so each occupy
        // record can sum its own releases.
        Map<Long, List<PlanExecuteRecord>> occupyReleasedRecordMap = occupyReleasePlanExecuteRecords.stream().collect(Collectors.groupingBy(PlanExecuteRecord::getOriginalRecordId));

        occupyPlanExecuteRecords.forEach(planExecuteRecord -> {
            BigDecimal releaseAmt = occupyReleasedRecordMap.getOrDefault(planExecuteRecord.getId(), Collections.emptyList()).stream()
                    .map(PlanExecuteRecord::getActAmount)
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // The unreleased amount is recomputed from the actual amount each time, so handling a
            // shared record again in another trace gives the same value. Releases are added as
            // stored: an occupy of 100 with releases stored as -30 and -20 gives 100 + (-50) = 50.
            planExecuteRecord.setUnReleaseAmt(planExecuteRecord.getActAmount().add(releaseAmt));
        });

        // Write records take their remaining amount directly; they are not matched against release
        // records.
        List<PlanExecuteRecord> planExecuteRecords = planExecuteOpTypeListMap.getOrDefault(PlanExecuteOpType.WRITE, Collections.emptyList());
        planExecuteRecords.forEach(planExecuteRecord -> planExecuteRecord.setUnReleaseAmt(planExecuteRecord.getAclRemainAmt()));
    }



    /**
     * 根据链路信息构建金额缓存
     * @param controlTraceInfoMap
     * @return
     */
    private ControlAmountCache getControlAmountCache(Map<String, List<ControlTraceInfo>> controlTraceInfoMap) {
        // The cache is first filled from every trace's report data; later steps only adjust act
        // and lock amounts in it.
        ControlAmountCache controlAmountCache = new ControlAmountCache();
        // 数据报表金额等数据
        for (List<ControlTraceInfo> controlTraceInfoList : controlTraceInfoMap.values()) {
            for (ControlTraceInfo controlTraceInfo : controlTraceInfoList) {
                controlAmountCache.init(controlTraceInfo);
            }
        }
        // This list is mutable and is passed into getErrorRecordFilter, which may append loaded
        // root records. The consumer built next therefore also sees those roots.
        List<PlanExecuteRecord> planExecuteRecordList = controlTraceInfoMap.values().stream()
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(ControlTraceInfo::getExecuteRecordList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        // 已失败或正在执行的记录
        Predicate<PlanExecuteRecord> errorRecordFilter = getErrorRecordFilter(planExecuteRecordList);

        // Built after the filter so that its id and relate maps include any root records that the
        // filter loaded.
        Consumer<PlanExecuteRecord> withoutHoldingConsumer = getWithoutHoldingConsumer(controlAmountCache, planExecuteRecordList);

        // 控制后占用金额
        controlTraceInfoMap.values().stream()
                // 去掉空
                .filter(Objects::nonNull)
                // 转换空流
                .flatMap(Collection::stream)
                // 去掉空
                .filter(Objects::nonNull)
                // 取执行记录列表
                .map(ControlTraceInfo::getExecuteRecordList)
                // 去掉空
                .filter(Objects::nonNull)
                // 转换空流
                .flatMap(Collection::stream)
                // 去掉空
                .filter(Objects::nonNull)
                // 过滤重复数据
                .distinct()
                // 过滤已失败或正在执行的记录
                .filter(errorRecordFilter::test)
                .filter(planExecuteRecord -> planExecuteRecord.getExecuteStatus() == PlanExecuteStatus.WITHHOLDING)
                .forEach(withoutHoldingConsumer::accept);

        // Only WITHHOLDING records that pass the filter reach the consumer above; successful
        // records leave the cache as initialised.
        return controlAmountCache;
    }

    /**
     * 已失败或正在执行的记录
     * @param planExecuteRecordList
     * @return
     */
    private Predicate<PlanExecuteRecord> getErrorRecordFilter(List<PlanExecuteRecord> planExecuteRecordList) {
        // With no records, the filter rejects everything.
        if (EmptyUtil.isEmpty(planExecuteRecordList)) {
            return planExecuteRecord -> false;
        }

        // toMap without a merge function throws IllegalStateException on a duplicate id. It relies
        // on each id having one instance, which distinctPlanExecuteRecord provides.
        Map<Long, PlanExecuteRecord> planExecuteRecordMap = planExecuteRecordList.stream()
                .collect(Collectors.toMap(PlanExecuteRecord::getId, Function.identity()));

        Set<Long> relateRecordIds = new HashSet<>(16);

        // Each record's relate chain is followed through the loaded records until an id is not
        // among them. If C relates to B, B to A and A to 7, with 7 not loaded, then 7 is collected
        // for loading.
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecordList) {
            Long relateId = planExecuteRecord.getRelateRecordId();
            PlanExecuteRecord relateRecord;
            while (Objects.nonNull(relateRecord = planExecuteRecordMap.get(relateId))) {
                relateId = relateRecord.getRelateRecordId();
            }
            if (EmptyUtil.isNoEmpty(relateId)) {
                relateRecordIds.add(relateId);
            }
        }
        // The roots found outside the trace data are loaded and appended, so their local-message
        // state can be checked too.
        if (EmptyUtil.isNoEmpty(relateRecordIds)) {
            List<PlanExecuteRecord> executeRecordList = controlRepository.loadPlanExecuteRecords(relateRecordIds);
            planExecuteRecordList.addAll(executeRecordList);
        }

        // Only holding records with no relate id are checked, that is, roots that have not
        // finished processing.
        Map<String, List<Long>> groupDbRouteKeyRecordIdMap = planExecuteRecordList.stream()
                // 未处理完成的
                .filter(p -> p.getExecuteStatus().isHolding() && EmptyUtil.isEmpty(p.getRelateRecordId()))
                .map(p -> {
                    // This sets the route key on the record itself when it is missing, deriving it
                    // from the bill's entity type; the grouping below needs a key.
                    if (EmptyUtil.isEmpty(p.getDbRouteKey())) {
                        p.setDbRouteKey(DbRouteUtil.getDbRouteKey(p.getBillBizInfo().getEntityType()));
                    }
                    return p;
                })
                .collect(Collectors.groupingBy(PlanExecuteRecord::getDbRouteKey, Collectors.mapping(PlanExecuteRecord::getId, Collectors.toList())));
        // Existence is queried once per route key. A true entry means a local message exists for
        // that record id.
        ControlLocalMessageManager controlLocalMessageManager = ControlLocalMessageManager.getInstance();
        Map<Long, Boolean> booleanMap = new HashMap<>(planExecuteRecordList.size());
        for (Map.Entry<String, List<Long>> entry : groupDbRouteKeyRecordIdMap.entrySet()) {
            booleanMap.putAll(controlLocalMessageManager.exists(entry.getKey(), entry.getValue()));
        }
        // This map is rebuilt after the appended roots are added, so the filter's chain walk can
        // reach them.
        Map<Long, PlanExecuteRecord> executeRecordMap = planExecuteRecordList.stream().collect(Collectors.toMap(PlanExecuteRecord::getId, Function.identity()));
        // The filter passes a record unless it, or any record up its relate chain among the known
        // records, has a pending local message. A record with no relate id and no message passes.
        return p -> {
            if (booleanMap.getOrDefault(p.getId(), Boolean.FALSE)) {
                return false;
            } else {
                Long relateRecordId = p.getRelateRecordId();
                if (EmptyUtil.isEmpty(relateRecordId)) {
                    return ! booleanMap.getOrDefault(p.getId(), Boolean.FALSE);
                }
                PlanExecuteRecord planExecuteRecord;
                while (Objects.nonNull(planExecuteRecord = executeRecordMap.get(relateRecordId))) {
                    if (booleanMap.getOrDefault(planExecuteRecord.getId(), Boolean.FALSE)) {
                        return false;
                    }
                    relateRecordId = planExecuteRecord.getRelateRecordId();
                }
                return true;
            }
        };
    }

    /**
     * 挂起后报错的数据
     * @param controlAmountCache
     * @param planExecuteRecordList
     * @return
     */
    private Consumer<PlanExecuteRecord> getWithoutHoldingConsumer(ControlAmountCache controlAmountCache, List<PlanExecuteRecord> planExecuteRecordList) {
        // If an id repeats, the first instance is kept. Downstream records are grouped under the
        // id they relate to.
        Map<Long, PlanExecuteRecord> planExecuteRecordMap = planExecuteRecordList.stream().collect(Collectors.toMap(PlanExecuteRecord::getId, Function.identity(), (a, b) -> a));
        Map<Long, List<PlanExecuteRecord>> relateRecordMap = planExecuteRecordList.stream()
                .filter(p -> EmptyUtil.isNoEmpty(p.getRelateRecordId()))
                .collect(Collectors.groupingBy(PlanExecuteRecord::getRelateRecordId));

        // Mutates the record: it is flagged deleted and marked for update, so the merge step and
        // later saves both skip it.
        return planExecuteRecord -> {
            planExecuteRecord.setDeleteStatus(Boolean.TRUE);
            planExecuteRecord.markUpdate();
            // 处理下游执行记录
            processRelateRecord(controlAmountCache, relateRecordMap, planExecuteRecord);
            // Downstream held amounts are applied with negate false; this record's own held
            // amounts then go in with negate true.
            doProcessFailHoldingAmt(controlAmountCache, planExecuteRecord, true);
            // Downstream records of the original record are also applied, when the original is
            // among the loaded records.
            Long originalRecordId = planExecuteRecord.getOriginalRecordId();
            if (EmptyUtil.isNoEmpty(originalRecordId)) {
                PlanExecuteRecord originalPlanExecuteRecord = planExecuteRecordMap.get(originalRecordId);
                // The original record may be absent from the map; it is then skipped.
                if (Objects.nonNull(originalPlanExecuteRecord)) {
                    processRelateRecord(controlAmountCache, relateRecordMap, originalPlanExecuteRecord);
                }
            }
        };
    }

    private void doProcessFailHoldingAmt(ControlAmountCache controlAmountCache, PlanExecuteRecord planExecuteRecord, boolean negate) {
        List<RecordWithoutHoldingInfo> recordWithoutHoldingInfoList = planExecuteRecord.getRecordWithoutHoldingInfoList();
        if (EmptyUtil.isEmpty(recordWithoutHoldingInfoList)) {
            return;
        }
        // Each entry adjusts the cache for its report data id. Act and lock amounts are handled
        // separately, and each update is skipped when EmptyUtil reports its value as empty.
        for (RecordWithoutHoldingInfo info : recordWithoutHoldingInfoList) {
            BigDecimal holdActAmt = CommonUtils.getNegativeValueIfNeed(info.getHoldActAmt(), negate);
            if (EmptyUtil.isNoEmpty(holdActAmt)) {
                controlAmountCache.updateActAmount(info.getReportDataId(), holdActAmt);
            }
            BigDecimal holdLockAmt = CommonUtils.getNegativeValueIfNeed(info.getHoldLockAmt(), negate);
            if (EmptyUtil.isNoEmpty(holdLockAmt)) {
                controlAmountCache.updateLockAmount(info.getReportDataId(), holdLockAmt);
            }
        }
    }

    /**
     * Walks the downstream tree depth first. Each record whose relate id equals the given id has
     * its held amounts applied with negate false, and then its own downstream records are visited
     * the same way.
     */
    private void processRelateRecord(ControlAmountCache controlAmountCache, Map<Long, List<PlanExecuteRecord>> relateRecordMap, PlanExecuteRecord planExecuteRecord) {
        Long id = planExecuteRecord.getId();
        List<PlanExecuteRecord> relateRecordList = relateRecordMap.getOrDefault(id, Collections.emptyList());
        if (EmptyUtil.isEmpty(relateRecordList)) {
            return;
        }
        for (PlanExecuteRecord relateRecord : relateRecordList) {
            doProcessFailHoldingAmt(controlAmountCache, relateRecord, false);
            processRelateRecord(controlAmountCache, relateRecordMap, relateRecord);
        }
    }


    /**
     * 获取链路信息Map，Key值为单据id与系统id的拼接
     * @param controlContext 控制上下文
     * @param controlExecuteParamList 控制执行参数
     * @return 链路信息Map
     */
    private Map<String, List<ControlTraceInfo>> getControlTraceInfo(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        // planExecuteRecordMap is shared by every key, so a record that appears under several
        // bills becomes one instance everywhere.
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = new HashMap<>(controlExecuteParamList.size());
        Map<Long, PlanExecuteRecord> planExecuteRecordMap = new HashMap<>(16);
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            Long systemId = controlExecuteParam.getSystemId();
            // Key is bill id and system id joined by "#", e.g. bill 1001 and system 5 give
            // "1001#5".
            String key = String.join("#", billBizInfo.getBillId().toString(), systemId.toString());
            // A repeated bill and system pair reuses the first result, so the service is called
            // once per key.
            controlTraceInfoMap.computeIfAbsent(key, k -> {
                List<ControlTraceInfo> controlTraceInfos = controlTraceService.getControlTraceInfo(billBizInfo, systemId, getPlanExecuteRecordPredicate(controlContext, billBizInfo));
                distinctPlanExecuteRecord(controlTraceInfos, planExecuteRecordMap);
                return controlTraceInfos;
            });
        }
        return controlTraceInfoMap;
    }

    /**
     * 按id对planExecuteRecord去重，相同id的记录共用同一实例
     * @param controlTraceInfos
     * @param planExecuteRecordMap
     */
    private void distinctPlanExecuteRecord(List<ControlTraceInfo> controlTraceInfos, Map<Long, PlanExecuteRecord> planExecuteRecordMap) {
        // The first instance seen for an id wins. Each trace's list is replaced with these
        // canonical instances, which keeps the list order.
        for (ControlTraceInfo controlTraceInfo : controlTraceInfos) {
            List<PlanExecuteRecord> executeRecordList = controlTraceInfo.getExecuteRecordList();
            if (EmptyUtil.isEmpty(executeRecordList)) {
                continue;
            }
            List<PlanExecuteRecord> planExecuteRecords = executeRecordList.stream()
                    .map(planExecuteRecord -> planExecuteRecordMap.computeIfAbsent(planExecuteRecord.getId(), k -> planExecuteRecord))
                    .collect(Collectors.toList());
            controlTraceInfo.setExecuteRecordList(planExecuteRecords);
        }
    }

    /**
     * The current trace id is looked up from the context at test time, once for each record
     * tested.
     */
    private Predicate<PlanExecuteRecord> getPlanExecuteRecordPredicate(ControlContext controlContext, BillBizInfo billBizInfo) {
        return planExecuteRecord -> {
            Long controlTraceId = planExecuteRecord.getControlTraceId();
            Long currentTraceId = controlContext.getControlTraceId(billBizInfo.getBillId());
            // Unless the bill is multi-source, a record from another trace of this bill is
            // dropped.
            if (!controlContext.isMultiSource(billBizInfo.getBillId()) && !Objects.equals(controlTraceId, currentTraceId)) {
                return false;
            }
            // Only successful and withholding records are kept; any other status is filtered out.
            if (planExecuteRecord.getExecuteStatus() == PlanExecuteStatus.SUCCESSFUL) {
                return true;
            }
            if (planExecuteRecord.getExecuteStatus() == PlanExecuteStatus.WITHHOLDING) {
                return true;
            }
            return false;
        };
    }

    @Override
    public int getOrder() {
        // A fixed order value for this post-processor among IControlExecuteParamPostProcessor
        // implementations.
        return 20;
    }
}

/*
 * Indexes plan execute records for control tracing as a singly linked chain of nodes, one node per
 * ControlTraceInfo, each keyed by a bill id and entity type. getInstanceByList builds the chain:
 * the first node is the head, and every other node is appended through addNext. Each node files
 * its records by id, by original and related record id, by op type, and, for occupy records, by
 * report type and dimension combination into amount-sorted caches. Lookups start from the
 * receiving node and walk forward through the iterator. Once records change, updateRecord re-files
 * them so that consumed, deleted or re-amounted records leave or move between the indexes.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionVal;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.LogHelper;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.collections4.MapUtils;

public class ControlTracePlanRecordSort {

    private static final Log logger = LogFactory.getLog(ControlTracePlanRecordSort.class);

    /**
     * Bill id that, together with entityType, identifies this node; both stay null when
     * getInstance gets a null trace info.
     */
    private Long billId;

    private String entityType;

    /**
     * Report type id mapped to dimension combination mapped to a group; only occupy records with
     * report data are filed here.
     */
    private final Map<Long, Map<EvalDimensionCombination, DimensionCombinationGroup>> dimensionCombinationGroupMap;

    /**
     * Every non-null record passed to addPlanExecuteRecord, keyed by id, including failed,
     * initialized, deleted and temp-consumed ones that the other indexes skip.
     */
    private Map<Long, PlanExecuteRecord> recordCache;

    /**
     * Active records grouped by op type, in the order they were added; updateRecord drops deleted
     * and temp-consumed entries.
     */
    private final Map<PlanExecuteOpType, PlanExecuteRecordIndex> planExecuteOpTypeListMap;

    private ControlTracePlanRecordSort next;

    /**
     * Last node of the chain; only the node addNext is called on keeps this current, so appending
     * must always go through the head.
     */
    private ControlTracePlanRecordSort tail;

    /**
     * Number of nodes in the chain, counting this one; only the head's value grows as nodes are
     * appended.
     */
    private long size;

    /**
     * Related record id mapped to the active records that point to it.
     */
    private final Map<Long, List<PlanExecuteRecord>> relateRecordCache;

    private final Map<Long, List<PlanExecuteRecord>> originalRecordCache;

    /**
     * Default capacity used when there is no trace info to size the maps from.
     */
    private ControlTracePlanRecordSort() {
        this(64);
    }

    private ControlTracePlanRecordSort(int size) {
        // Capacities are rough fractions of the expected record count; a size of 0 gives
        // zero-capacity maps, which still grow on demand.
        dimensionCombinationGroupMap = new HashMap<>(size / 10);
        recordCache = new HashMap<>(size);
        planExecuteOpTypeListMap = new HashMap<>(size / 8);
        originalRecordCache = new HashMap<>(size / 4);
        relateRecordCache = new HashMap<>(size / 4);
        tail = this;
        // The node counts itself, so a lone node has size 1, which isEmpty relies on.
        this.size += 1;
    }

    public void addPlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
        if (Objects.isNull(planExecuteRecord)) {
            return;
        }
        // The id cache is filled before any filter, so getById can find records that no other
        // index holds; an existing id keeps its first record.
        recordCache.putIfAbsent(planExecuteRecord.getId(), planExecuteRecord);
        if (Objects.isNull(planExecuteRecord.getReportData())) {
            return;
        }
        PlanExecuteStatus executeStatus = planExecuteRecord.getExecuteStatus();
        if (executeStatus == PlanExecuteStatus.FAILURE) {
            return;
        }
        // Initialized, failed, deleted and temp-consumed records take part in no lookup other than
        // getById.
        if (executeStatus == PlanExecuteStatus.INITIALIZE) {
            return;
        }
        if (planExecuteRecord.getDeleteStatus()) {
            return;
        }
        if (planExecuteRecord.isTempConsume()) {
            return;
        }
        Long originalRecordId = planExecuteRecord.getOriginalRecordId();
        // A record can be filed under both an original id and a related id, so both checks run
        // independently.
        if (EmptyUtil.isNoEmpty(originalRecordId)) {
            List<PlanExecuteRecord> originalPlanExecuteRecordList = originalRecordCache.computeIfAbsent(originalRecordId, k -> new ArrayList<>(10));
            originalPlanExecuteRecordList.add(planExecuteRecord);
        }
        Long relateRecordId = planExecuteRecord.getRelateRecordId();
        if (EmptyUtil.isNoEmpty(relateRecordId)) {
            List<PlanExecuteRecord> relatePlanExecuteRecordList = relateRecordCache.computeIfAbsent(relateRecordId, k -> new ArrayList<>(10));
            relatePlanExecuteRecordList.add(planExecuteRecord);
        }
        PlanExecuteOpType executeOpType = planExecuteRecord.getExecuteOpType();
        PlanExecuteRecordIndex planExecuteRecordIndex = planExecuteOpTypeListMap.computeIfAbsent(executeOpType, k -> new PlanExecuteRecordIndex());
        planExecuteRecordIndex.addPlanExecuteRecord(planExecuteRecord);
        // Only occupy op types go into the dimension groups that getSuitRecord and hasOccupy read.
        if (!executeOpType.isOccupy()) {
            return;
        }
        // Builds the key from the record's non-detail dimensions, so records differing only in
        // detail dimension values share a group.
        EvalDimensionCombination dimensionCombination = getDimensionCombination(planExecuteRecord);
        if (dimensionCombination == null) {
            return;
        }
        Map<EvalDimensionCombination, DimensionCombinationGroup> dimensionCombinationGroupMap = this.dimensionCombinationGroupMap.computeIfAbsent(planExecuteRecord.getReportTypeId(), (k) -> new HashMap<>(16));
        DimensionCombinationGroup dimensionCombinationGroup = dimensionCombinationGroupMap.computeIfAbsent(dimensionCombination
                , (k) -> new DimensionCombinationGroup(dimensionCombination));
        dimensionCombinationGroup.addPlanExecuteRecord(planExecuteRecord);
    }

    /**
     * Gathers matches from this node and all nodes after it, in chain order; the list is new, so
     * callers may change it freely.
     */
    public List<PlanExecuteRecord> getRecordListByOriginalRecordId(Long originalRecordId) {
        List<PlanExecuteRecord> originalRecordList = new ArrayList<>(64);
        Iterator<ControlTracePlanRecordSort> iterator = iterator();
        while (iterator.hasNext()) {
            ControlTracePlanRecordSort next = iterator.next();
            originalRecordList.addAll(next.originalRecordCache.getOrDefault(originalRecordId, Collections.emptyList()));
        }
        return originalRecordList;
    }

    /**
     * Reads only the node chosen by getControlTracePlanRecordSort for the bill, and copies its
     * list.
     */
    public List<PlanExecuteRecord> getRecordListByOriginalRecordId(Long originalRecordId, BillBizInfo billBizInfo) {
        return new ArrayList<>(getControlTracePlanRecordSort(billBizInfo).originalRecordCache.getOrDefault(originalRecordId, Collections.emptyList()));
    }

    public List<PlanExecuteRecord> getRecordListByRelateRecordId(Long relateRecordId) {
        logger.info("getRecordListByRelateRecordId");
        List<PlanExecuteRecord> relateRecordList = new ArrayList<>(64);
        Iterator<ControlTracePlanRecordSort> iterator = iterator();
        while (iterator.hasNext()) {
            ControlTracePlanRecordSort next = iterator.next();
            relateRecordList.addAll(next.relateRecordCache.getOrDefault(relateRecordId, Collections.emptyList()));
        }
        logger.info("getRecordListByRelateRecordId result size :{}", relateRecordList.size());
        return relateRecordList;
    }

    /**
     * Links the new node after the current tail and counts it; the new node's own next is not read
     * here, so each call appends one node.
     */
    public void addNext(ControlTracePlanRecordSort controlTracePlanRecordSort) {
        tail.next = controlTracePlanRecordSort;
        tail = controlTracePlanRecordSort;
        size += 1;
    }

    /**
     * The flag must be set before updateRecord, because that is what makes the caches drop the
     * record.
     */
    public void markConsumed(PlanExecuteRecord planExecuteRecord) {
        planExecuteRecord.markTempConsume();
        updateRecord(planExecuteRecord);
    }

    /**
     * Limited to the node of the current record's bill, unlike the upper lookups, which span other
     * entity types.
     */
    public Collection<PlanExecuteRecord> getCurrentByExecuteOp(PlanExecuteOpType planExecuteOpType, PlanExecuteRecord current) {
        BillBizInfo billBizInfo = current.getBillBizInfo();
        return getPlanExecuteRecords(planExecuteOpType, billBizInfo);
    }

    /**
     * Stops at the first node matching both bill id and entity type; an unknown op type yields an
     * empty copy, and no matching node yields an immutable empty list.
     */
    public Collection<PlanExecuteRecord> getPlanExecuteRecords(PlanExecuteOpType planExecuteOpType, BillBizInfo billBizInfo) {
        Iterator<ControlTracePlanRecordSort> iterator = iterator();
        while (iterator.hasNext()) {
            ControlTracePlanRecordSort next = iterator.next();
            if (Objects.equals(next.billId, billBizInfo.getBillId()) && Objects.equals(next.entityType, billBizInfo.getEntityType())) {
                PlanExecuteRecordIndex planExecuteRecordIndex = next.planExecuteOpTypeListMap.getOrDefault(planExecuteOpType, new PlanExecuteRecordIndex());
                return planExecuteRecordIndex.getPlanExecuteRecords();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Duplicate op types keep their first entry; a null array returns an empty map. Records from
     * all nodes are included, the current bill's too.
     */
    public Map<PlanExecuteOpType, Collection<PlanExecuteRecord>> getUpperByExecuteOps(PlanExecuteRecord current, PlanExecuteOpType... planExecuteOpType) {
        if (planExecuteOpType == null) {
            return Collections.emptyMap();
        }
        Map<PlanExecuteOpType, Collection<PlanExecuteRecord>> map = new HashMap<>(planExecuteOpType.length);
        for (PlanExecuteOpType executeOpType : planExecuteOpType) {
            map.putIfAbsent(executeOpType, getUpperByExecuteOp(executeOpType, current, false));
        }
        return map;
    }

    /**
     * 获取非当前单据的上游单据列表
     *
     * @param planExecuteOpType 关注的业务动作
     * @param current           当前对象
     * @return 列表
     */
    public Collection<PlanExecuteRecord> getUpperByExecuteOp(PlanExecuteOpType planExecuteOpType, PlanExecuteRecord current) {
        // Skips every node sharing the current record's entity type, whatever its bill id.
        return getUpperByExecuteOp(planExecuteOpType, current, true);
    }

    public Collection<PlanExecuteRecord> getUpperByExecuteOp(PlanExecuteOpType planExecuteOpType, PlanExecuteRecord current, boolean filterCurrent) {
        BillBizInfo billBizInfo = current.getBillBizInfo();
        Iterator<ControlTracePlanRecordSort> iterator = iterator();
        List<PlanExecuteRecord> planExecuteRecordList = new ArrayList<>(64);
        while (iterator.hasNext()) {
            ControlTracePlanRecordSort next = iterator.next();
            // With filterCurrent false every node is read; with true only nodes of another entity
            // type are read.
            if ((!filterCurrent) || !Objects.equals(billBizInfo.getEntityType(), next.entityType)) {
                PlanExecuteRecordIndex planExecuteRecordIndex = next.planExecuteOpTypeListMap
                        .getOrDefault(planExecuteOpType, new PlanExecuteRecordIndex());
                planExecuteRecordList.addAll(planExecuteRecordIndex.getPlanExecuteRecords());
            }
        }
        // The same record id can come from several nodes, so the merged list is reduced by id
        // before it is returned.
        return CommonUtils.getDistinctList(planExecuteRecordList, PlanExecuteRecord::getId);
    }

    /**
     * Unlike getUpperByExecuteOps there is no null check on the array, and a repeated op type
     * simply overwrites its entry.
     */
    public Map<PlanExecuteOpType, Collection<PlanExecuteRecord>> getCurrentByExecuteOps(PlanExecuteRecord current, PlanExecuteOpType... planExecuteOpTypes) {
        Map<PlanExecuteOpType, Collection<PlanExecuteRecord>> map = new HashMap<>(planExecuteOpTypes.length);
        for (PlanExecuteOpType planExecuteOpType : planExecuteOpTypes) {
            map.put(planExecuteOpType, getCurrentByExecuteOp(planExecuteOpType, current));
        }
        return map;
    }

    /**
     * Returns the first match in chain order, starting from this node, or null.
     */
    public PlanExecuteRecord getById(Long id) {
        Iterator<ControlTracePlanRecordSort> iterator = iterator();
        while (iterator.hasNext()) {
            ControlTracePlanRecordSort next = iterator.next();
            PlanExecuteRecord planExecuteRecord = next.recordCache.get(id);
            if (Objects.nonNull(planExecuteRecord)) {
                return planExecuteRecord;
            }
        }
        return null;
    }

    /**
     * 是否是第一条，单条 批量第一个
     *
     * @param current 单据
     * @return 场景
     */
    public int getSceneType(PlanExecuteRecord current) {
        // Scene 0: no node has an occupy group for the record's report type. Scene 3: another
        // entity type holds records of the same op. Scene 2: the same bill holds a record of the
        // same op under a different biz op name. Otherwise scene 1.
        if (!hasOccupy(current)) {
            return 0;
        }
        /*
         * 批量第一个
         */
        Collection<PlanExecuteRecord> upperByExecuteOp = getUpperByExecuteOp(current.getExecuteOpType(), current);
        if (EmptyUtil.isNoEmpty(upperByExecuteOp)) {
            return 3;
        }
        Collection<PlanExecuteRecord> currentByExecuteOp = getCurrentByExecuteOp(current.getExecuteOpType(), current);
        // Example: if the current bill has records named "A" and "B" for the op and current is
        // "A", the "B" record makes this scene 2.
        Optional<PlanExecuteRecord> any = currentByExecuteOp.stream().filter(p -> !Objects.equals(p.getBizOpName(), current.getBizOpName())).findAny();
        return any.isPresent() ? 2 : 1;
    }

    /**
     * Starts at depth 0 with a fresh logger for this class.
     */
    public PlanExecuteRecord getSuitRecord(PlanExecuteRecord current, AtomicBoolean sameDim) {
        return getSuitRecord(current, sameDim, 0, LogHelper.get(ControlTracePlanRecordSort.class));
    }

    /**
     * Picks the occupy record the current record should draw from; sameDim reports whether it came
     * from an exact dimension match or from the fallback group.
     */
    public PlanExecuteRecord getSuitRecord(PlanExecuteRecord current, AtomicBoolean sameDim, int deep, LogHelper logHelper) {
        if (!hasOccupy(current)) {
            return null;
        }
        PlanExecuteRecord suitRecord = null;
        Iterator<ControlTracePlanRecordSort> iterator = iterator();
        // Nodes are tried in chain order, and the first that returns a record wins; sameDim holds
        // the value set by the last node that reached the dimension lookup.
        while (suitRecord == null && iterator.hasNext()) {
            ControlTracePlanRecordSort next = iterator.next();
            suitRecord = getSuitRecord(next, current, sameDim);
        }
        if (suitRecord == null) {
            return null;
        }
        /*
         *未被预释放
         */
        if (!NumberUtils.equals(suitRecord.getBeforeReleaseAmt(), suitRecord.getUnReleaseAmt())) {
            logHelper.logger("before update suitRecord:%s, BeforeReleaseAmt:%s,UnReleaseAmt:%s", suitRecord,
                    suitRecord.getBeforeReleaseAmt(), suitRecord.getUnReleaseAmt());
            // Stops after more than 100 re-files in one search, so records that keep changing
            // cannot recurse without end.
            if (deep > 100) {
                logHelper.error();
                throw new KDBizException("The number of recursive calls is greater than 20.");
            }
            updateRecord(suitRecord);
            logHelper.logger("after update suitRecord:%s, BeforeReleaseAmt:%s,UnReleaseAmt:%s", suitRecord,
                    suitRecord.getBeforeReleaseAmt(),suitRecord.getUnReleaseAmt());
            //更新完再次获取
            deep++;
            return getSuitRecord(current, sameDim, deep, logHelper);
        }
        return suitRecord;
    }

    /**
     * Looks only at this node and the nodes after it; a record held only in the id cache still
     * counts as content.
     */
    public boolean isEmpty() {
        if (MapUtils.isNotEmpty(recordCache)) {
            return false;
        }
        // A node with size 1 has nothing linked after it when it is the head, so the chain need
        // not be walked.
        if (size == 1 && MapUtils.isEmpty(recordCache)) {
            return true;
        }
        ControlTracePlanRecordSort that = this;
        while (Objects.nonNull(that = that.next)) {
            if (MapUtils.isNotEmpty(that.recordCache)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries the group with exactly the current record's dimension combination first; failing that,
     * it falls back to the first non-empty group of the same report type, in HashMap order, with
     * sameDim set false.
     */
    private PlanExecuteRecord getSuitRecord(ControlTracePlanRecordSort controlTracePlanRecordSort, PlanExecuteRecord current, AtomicBoolean sameDim) {
        if (MapUtils.isEmpty(controlTracePlanRecordSort.dimensionCombinationGroupMap)) {
            return null;
        }
        EvalDimensionCombination dimensionCombination = getDimensionCombination(current);
        Map<EvalDimensionCombination, DimensionCombinationGroup> reportTypeDimensionCombinationGroupMap = controlTracePlanRecordSort.dimensionCombinationGroupMap.get(current.getReportTypeId());
        if (MapUtils.isEmpty(reportTypeDimensionCombinationGroupMap)) {
            return null;
        }
        DimensionCombinationGroup dimensionCombinationGroup = reportTypeDimensionCombinationGroupMap.get(dimensionCombination);
        /*
         * 与数据维度完成匹配的
         */
        if (!Objects.isNull(dimensionCombinationGroup) && !dimensionCombinationGroup.isEmpty()) {
            sameDim.set(true);
            return dimensionCombinationGroup.getSuitRecord(current, true);
        }
        /*
         * 幂等
         */
        sameDim.set(false);
        // Fallback groups are read with sameDim false, so each returns its largest-amount record
        // instead of matching on the current amount.
        Optional<DimensionCombinationGroup> first = reportTypeDimensionCombinationGroupMap.values().stream().filter(val -> !val.isEmpty()).findFirst();
        return first.map(combinationGroup -> combinationGroup.getSuitRecord(current, false)).orElse(null);
    }

    /**
     * 更新单据在各缓存中的状态
     *
     * @param planExecuteRecord 更新单据
     */
    public void updateRecord(PlanExecuteRecord planExecuteRecord) {
        // Finds the record's node by bill and refreshes each index there; the node's maps are left
        // alone when their keys are absent.
        BillBizInfo billBizInfo = planExecuteRecord.getBillBizInfo();
        ControlTracePlanRecordSort that = getControlTracePlanRecordSort(billBizInfo);
        that.updateRelateAndOriginalCache(planExecuteRecord);
        PlanExecuteOpType executeOpType = planExecuteRecord.getExecuteOpType();
        PlanExecuteRecordIndex planExecuteRecordIndex = that.planExecuteOpTypeListMap.get(executeOpType);
        if (EmptyUtil.isNoEmpty(planExecuteRecordIndex)) {
            planExecuteRecordIndex.updateRecord(planExecuteRecord);
        }
        // Records that never reached the dimension groups leave through these early returns.
        Map<EvalDimensionCombination, DimensionCombinationGroup> dimensionCombinationGroupMap = that.dimensionCombinationGroupMap.get(planExecuteRecord.getReportTypeId());
        if (MapUtils.isEmpty(dimensionCombinationGroupMap)) {
            return;
        }
        EvalDimensionCombination dimensionCombination = getDimensionCombination(planExecuteRecord);
        DimensionCombinationGroup dimensionCombinationGroup = dimensionCombinationGroupMap.get(dimensionCombination);
        if (Objects.isNull(dimensionCombinationGroup)) {
            return;
        }
        dimensionCombinationGroup.updateRecord(planExecuteRecord);
    }

    /**
     * Stops at the first node matching both bill id and entity type; if none matches, the last
     * node visited is returned. Iteration starts at this node, so the loop always runs at least
     * once.
     */
    private ControlTracePlanRecordSort getControlTracePlanRecordSort(BillBizInfo billBizInfo) {
        Iterator<ControlTracePlanRecordSort> iterator = iterator();
        ControlTracePlanRecordSort that = new ControlTracePlanRecordSort(16);
        while (iterator.hasNext()) {
            that = iterator.next();
            if (Objects.equals(billBizInfo.getBillId(), that.billId)
                    && Objects.equals(billBizInfo.getEntityType(), that.entityType)) {
                break;
            }
        }
        return that;
    }

    private void updateRelateAndOriginalCache(PlanExecuteRecord planExecuteRecord) {
        updateOriginalCache(planExecuteRecord);
        updateRelateCache(planExecuteRecord);
    }

    /**
     * Drops the record from its original-id list once it is deleted or temp-consumed; List.remove
     * uses the record's equals and removes one occurrence per call.
     */
    private void updateOriginalCache(PlanExecuteRecord planExecuteRecord) {
        Long originalRecordId = planExecuteRecord.getOriginalRecordId();
        if (EmptyUtil.isEmpty(originalRecordId)) {
            return;
        }
        List<PlanExecuteRecord> planExecuteRecordList = originalRecordCache.get(originalRecordId);
        // A key whose list is already empty is removed here instead of being kept as an empty
        // entry.
        if (EmptyUtil.isEmpty(planExecuteRecordList)) {
            originalRecordCache.remove(originalRecordId);
            return;
        }
        if (planExecuteRecord.getDeleteStatus()) {
            planExecuteRecordList.remove(planExecuteRecord);
        }
        if (planExecuteRecord.isTempConsume()) {
            planExecuteRecordList.remove(planExecuteRecord);
        }
    }

    /**
     * Mirrors updateOriginalCache for the related-id index.
     */
    private void updateRelateCache(PlanExecuteRecord planExecuteRecord) {
        Long relateRecordId = planExecuteRecord.getRelateRecordId();
        if (EmptyUtil.isEmpty(relateRecordId)) {
            return;
        }

        List<PlanExecuteRecord> planExecuteRecordList = relateRecordCache.get(relateRecordId);
        if (EmptyUtil.isEmpty(planExecuteRecordList)) {
            relateRecordCache.remove(relateRecordId);
            return;
        }
        if (planExecuteRecord.getDeleteStatus()) {
            planExecuteRecordList.remove(planExecuteRecord);
        }
        if (planExecuteRecord.isTempConsume()) {
            planExecuteRecordList.remove(planExecuteRecord);
        }
    }

    /**
     * True when any node from this one on has at least one dimension group for the record's report
     * type, even if that group's amount cache is empty.
     */
    public boolean hasOccupy(PlanExecuteRecord currentPlanExecuteRecord) {
        Iterator<ControlTracePlanRecordSort> iterator = iterator();
        while (iterator.hasNext()) {
            ControlTracePlanRecordSort next = iterator.next();
            Map<EvalDimensionCombination, DimensionCombinationGroup> dimensionCombinationGroupMap = next.dimensionCombinationGroupMap.get(currentPlanExecuteRecord.getReportTypeId());
            if (MapUtils.isNotEmpty(dimensionCombinationGroupMap)) {
                return true;
            }
        }
        return false;
    }


    /**
     * A new iterator starting at this node, so calling it on a node in the middle of the chain
     * skips the nodes before it.
     */
    public Iterator<ControlTracePlanRecordSort> iterator() {
        return new ControlTracePlanRecordSortIterator(this);
    }

    /**
     * Builds one unlinked node for a single bill and files every record of the trace info into it.
     */
    public static ControlTracePlanRecordSort getInstance(ControlTraceInfo controlTraceInfo) {
        logger.info("single init start....");
        // A null trace info still yields a usable empty node, with null bill id and entity type.
        if (controlTraceInfo == null) {
            return new ControlTracePlanRecordSort();
        }
        List<PlanExecuteRecord> executeRecordList = controlTraceInfo.getExecuteRecordList();
        ControlTracePlanRecordSort controlTracePlanRecordSort = new ControlTracePlanRecordSort(executeRecordList.size());
        controlTracePlanRecordSort.billId = controlTraceInfo.getBillId();
        controlTracePlanRecordSort.entityType = controlTraceInfo.getEntityType();
        // Records are filed in list order, which sets both the id-cache winner for duplicate ids
        // and the op-type index order.
        executeRecordList.forEach(controlTracePlanRecordSort::addPlanExecuteRecord);
        logger.info("single init end....");
        return controlTracePlanRecordSort;
    }

    /**
     * The first trace info's node becomes the head that all others are appended to; an empty list
     * returns null.
     */
    public static ControlTracePlanRecordSort getInstanceByList(List<ControlTraceInfo> traceInfoList) {
        logger.info("batch init start....");
        ControlTracePlanRecordSort controlTracePlanRecordSort = null;
        for (ControlTraceInfo controlTraceInfo : traceInfoList) {
            if (controlTracePlanRecordSort == null) {
                controlTracePlanRecordSort = getInstance(controlTraceInfo);
                continue;
            }
            ControlTracePlanRecordSort next = getInstance(controlTraceInfo);
            controlTracePlanRecordSort.addNext(next);
        }
        logger.info("batch init end....");
        return controlTracePlanRecordSort;
    }

    /**
     * Key equality is only meaningful among combinations built here, because they hold the same
     * non-detail dimensions for a record.
     */
    public static EvalDimensionCombination getDimensionCombination(PlanExecuteRecord planExecuteRecord) {
        ReportData reportData = planExecuteRecord.getReportData();
        if (EmptyUtil.isEmpty(reportData)) {
            return null;
        }
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        EvalDimensionCombination evalDimensionCombination = new EvalDimensionCombination(reportData.getSystemId());
        // dimList and dimValList are read in parallel by index, so the value list must be at least
        // as long as the dimension list.
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            /*
             * 数据维度
             */
            if (templateDim.getDimType().isDetailDim()) {
                continue;
            }
            Object value = dimValList.get(i);
            // Empty dimension values are left out, so a record missing a value matches
            // combinations that lack that dimension too.
            if (!EmptyUtil.isEmpty(value)) {
                evalDimensionCombination.addEvalDimensionVal(new EvalDimensionVal(templateDim.getDimensionId(), templateDim.getDimType(), value));
            }
        }
        // freeze() is called before the combination is returned and used as a map key.
        evalDimensionCombination.freeze();
        return evalDimensionCombination;
    }

    /**
     * Holds the occupy records of one dimension combination within one report type, ordered by
     * amount through its cache.
     */
    static class DimensionCombinationGroup {
        private final EvalDimensionCombination evalDimensionCombination;
        private final OccupyRecordSortCache occupyRecordSortCache;

        public EvalDimensionCombination getEvalDimensionCombination() {
            return evalDimensionCombination;
        }

        public DimensionCombinationGroup(EvalDimensionCombination evalDimensionCombination) {
            this.evalDimensionCombination = evalDimensionCombination;
            occupyRecordSortCache = new OccupyRecordSortCache();
        }

        /**
         * Repeats the occupy check so the group accepts no non-occupy record even if called
         * directly.
         */
        public void addPlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
            PlanExecuteOpType executeOpType = planExecuteRecord.getExecuteOpType();
            if (Objects.isNull(executeOpType)) {
                return;
            }
            if (!executeOpType.isOccupy()) {
                return;
            }
            occupyRecordSortCache.addPlanExecuteRecord(planExecuteRecord);
        }

        public PlanExecuteRecord getSuitRecord(PlanExecuteRecord current, boolean sameDim) {
            if (occupyRecordSortCache.isEmpty()) {
                return null;
            }
            return occupyRecordSortCache.getByCurrent(current, sameDim);
        }

        /**
         * Deleted records are taken out by id; others are moved to the bucket of their new
         * unreleased amount.
         */
        public void updateRecord(PlanExecuteRecord planExecuteRecord) {
            if (!planExecuteRecord.getExecuteOpType().isOccupy()) {
                return;
            }
            if (planExecuteRecord.getDeleteStatus()) {
                occupyRecordSortCache.delete(planExecuteRecord);
                return;
            }
            occupyRecordSortCache.updateRecord(planExecuteRecord);
        }

        public boolean isEmpty() {
            return occupyRecordSortCache.isEmpty();
        }
    }

    /**
     * Buckets occupy records by the unreleased amount they had when filed; within a bucket, the
     * newest execute date comes first.
     */
    static class OccupyRecordSortCache {
        private TreeMap<BigDecimal, TreeSet<PlanExecuteRecord>> amountCache;
        /**
         * Op type of the first record added; later records do not change it.
         */
        private PlanExecuteOpType planExecuteOpType;

        public OccupyRecordSortCache() {
            amountCache = new TreeMap<>();
        }

        public void addPlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
            // Records with nothing left to release are never filed; compareTo treats 0 and 0.00
            // alike.
            if (planExecuteRecord.getUnReleaseAmt().compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            // Snapshots the amount used as the bucket key, so later changes to the unreleased
            // amount can be detected and the record found in its old bucket.
            planExecuteRecord.setBeforeReleaseAmt(planExecuteRecord.getUnReleaseAmt());
            // The comparator sorts by execute date, newest first: dates 10 and 20 give
            // Long.compare(20, 10) = 1, so 20 ranks first. Equal dates return 1 instead of 0, so
            // records with the same date are all kept.
            TreeSet<PlanExecuteRecord> sortPlanExecuteRecords = amountCache.computeIfAbsent(planExecuteRecord.getBeforeReleaseAmt(),
                    k -> new TreeSet<>((o1, o2) -> o1.getExecuteDate().getTime() - o2.getExecuteDate().getTime() == 0 ? 1 : Long.compare(o2.getExecuteDate().getTime(), o1.getExecuteDate().getTime())));
            sortPlanExecuteRecords.add(planExecuteRecord);
            if (Objects.isNull(planExecuteOpType)) {
                planExecuteOpType = planExecuteRecord.getExecuteOpType();
            }
        }

        /**
         * With sameDim true it prefers the newest record whose filed amount equals the current
         * actual amount; otherwise, or with no such bucket, it returns the newest record of the
         * largest amount.
         */
        public PlanExecuteRecord getByCurrent(PlanExecuteRecord current, boolean sameDim) {
            /*
             * 该分支幂等的情况下
             */
            if (!sameDim) {
                return getLagerAmountRecord();
            }
            // TreeMap compares BigDecimal keys with compareTo, so an actual amount of 100.00 finds
            // the bucket keyed 100.
            TreeSet<PlanExecuteRecord> planExecuteRecords = amountCache.get(current.getActAmount());
            if (EmptyUtil.isNoEmpty(planExecuteRecords)) {
                return planExecuteRecords.first();
            }
            return getLagerAmountRecord();
        }

        /**
         * Walks down from the largest amount key and drops emptied buckets on the way, so this
         * lookup also cleans the map; it returns null once none are left.
         */
        private PlanExecuteRecord getLagerAmountRecord() {
            while (MapUtils.isNotEmpty(amountCache)) {
                Map.Entry<BigDecimal, TreeSet<PlanExecuteRecord>> lastEntry = amountCache.lastEntry();
                TreeSet<PlanExecuteRecord> planExecuteRecords = lastEntry.getValue();
                if (!EmptyUtil.isEmpty(planExecuteRecords)) {
                    return planExecuteRecords.first();
                }
                amountCache.remove(lastEntry.getKey());
            }
            return null;
        }

        /**
         * Looks the record up by its snapshot amount, not its current unreleased amount, because
         * that is the key it was filed under.
         */
        public void delete(PlanExecuteRecord planExecuteRecord) {
            TreeSet<PlanExecuteRecord> planExecuteRecords = amountCache.get(planExecuteRecord.getBeforeReleaseAmt());
            if (EmptyUtil.isEmpty(planExecuteRecords)) {
                return;
            }
            // Removes by id with removeIf, because the comparator never returns 0 and so cannot
            // find an element by itself.
            planExecuteRecords.removeIf(p -> Objects.equals(p.getId(), planExecuteRecord.getId()));
        }

        /**
         * Example: filed at 100, now unreleased 60: it leaves the 100 bucket, that bucket goes if
         * emptied, and it is re-filed at 60 with 60 as its new snapshot; at 0 it is only removed.
         */
        public void updateRecord(PlanExecuteRecord planExecuteRecord) {
            BigDecimal unReleaseAmt = planExecuteRecord.getUnReleaseAmt();
            BigDecimal beforeReleaseAmt = planExecuteRecord.getBeforeReleaseAmt();
            TreeSet<PlanExecuteRecord> planExecuteRecords = amountCache.get(beforeReleaseAmt);
            // An unchanged amount means the record is already in the right bucket.
            if (unReleaseAmt.compareTo(beforeReleaseAmt) == 0) {
                return;
            }
            if (EmptyUtil.isNoEmpty(planExecuteRecords)) {
                planExecuteRecords.removeIf(p -> Objects.equals(p.getId(), planExecuteRecord.getId()));
            }
            if (EmptyUtil.isEmpty(planExecuteRecords)) {
                amountCache.remove(beforeReleaseAmt);
            }
            if (unReleaseAmt.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            addPlanExecuteRecord(planExecuteRecord);
        }

        /**
         * Reports empty only when no amount key is left; a key whose set was emptied by delete
         * still counts as content.
         */
        public boolean isEmpty() {
            return MapUtils.isEmpty(amountCache) || amountCache.values().isEmpty();
        }
    }

    /**
     * Records of one op type keyed by id; LinkedHashMap keeps first-insertion order, and re-adding
     * an id replaces the record in place.
     */
    static class PlanExecuteRecordIndex {
        private final LinkedHashMap<Long, PlanExecuteRecord> planExecuteRecordMap;

        public PlanExecuteRecordIndex() {
            this(16);
        }

        public PlanExecuteRecordIndex(int size) {
            planExecuteRecordMap = new LinkedHashMap<>(size);
        }

        public void addPlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
            planExecuteRecordMap.put(planExecuteRecord.getId(), planExecuteRecord);
        }

        /**
         * Returns a copy, so callers may change it without affecting the index.
         */
        public Collection<PlanExecuteRecord> getPlanExecuteRecords() {
            return new ArrayList<>(planExecuteRecordMap.values());
        }

        /**
         * Either flag removes the entry; removing an id that is already gone does nothing.
         */
        public void updateRecord(PlanExecuteRecord planExecuteRecord) {
            if (planExecuteRecord.getDeleteStatus()) {
                planExecuteRecordMap.remove(planExecuteRecord.getId());
            }
            if (planExecuteRecord.isTempConsume()) {
                planExecuteRecordMap.remove(planExecuteRecord.getId());
            }
        }
    }

    /**
     * Walks the chain through the next links, starting at the given node.
     */
    static class ControlTracePlanRecordSortIterator implements Iterator<ControlTracePlanRecordSort> {

        private ControlTracePlanRecordSort next;

        ControlTracePlanRecordSortIterator(ControlTracePlanRecordSort controlTracePlanRecordSort) {
            next = controlTracePlanRecordSort;
        }

        @Override
        public boolean hasNext() {
            return Objects.nonNull(next);
        }

        @Override
        public ControlTracePlanRecordSort next() {
            ControlTracePlanRecordSort lastReturned = next;
            // The current node is returned after advancing, so the node just returned can be
            // appended to without disturbing the walk.
            next = next.next;
            return lastReturned;
        }
    }


}

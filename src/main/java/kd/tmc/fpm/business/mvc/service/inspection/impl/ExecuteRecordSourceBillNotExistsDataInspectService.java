/*
 * Checks that the source business bill, and the bill entry where one is recorded, still exists for
 * each plan execution record, and lists the records whose bill or entry is gone. doDataInspect
 * reads execution records batch by batch from the record query service and drops release-type
 * records. It splits the rest by whether they carry an entry id and hands each split to its own
 * checker. Each checker groups records by entity type and queries that entity once per group. Both
 * checkers append the ids of failing records to one shared list, which marks the log as failed
 * once all batches are read.
 */
package kd.tmc.fpm.business.mvc.service.inspection.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.inspection.BatchDataSet;
import kd.tmc.fpm.business.domain.model.inspection.BillNotExistExecRecord;
import kd.tmc.fpm.business.domain.model.inspection.log.BillNotExistInfo;
import kd.tmc.fpm.business.domain.model.inspection.log.BillNotExistLog;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.query.IInspectDataQueryService;
import kd.tmc.fpm.business.mvc.service.inspection.query.impl.PlanExecuteRecordInspectDataQueryService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 巡检方案执行记录的源业务单据及分录是否存在
 */
public class ExecuteRecordSourceBillNotExistsDataInspectService extends AbstractDataInspectService<BillNotExistLog> {

    /**
     * The context handed to the parent is the same inspectContext that doDataInspect later passes
     * to the record query.
     */
    public ExecuteRecordSourceBillNotExistsDataInspectService(InspectContext inspectContext) {
        super(inspectContext);
    }

    /**
     * 1. 查询方案的执行记录，过滤掉全部释放、释放和预占释放的记录，剩下的执行记录需要校验源业务单据是否存在
     *      a. 根据分录id是否为空，分成两个集合
     *      b. 分录id为空，则按源业务实体标识分组
     *      c. 每个组内，使用单据id在源业务实体中in查询，单据id不在查询结果中的执行记录即为源业务单据不存在
     *      d. 分录id不为空，逻辑相同，只是同时查询分录id，分录id不在查询结果中的执行记录也视为不存在
     * 2. 存在异常执行记录时，设置巡检日志
     * @param billNotExistLog
     */
    @Override
    public void doDataInspect(BillNotExistLog billNotExistLog) {
        // 查询方案执行记录
        IInspectDataQueryService<BillNotExistExecRecord> inspectDataQueryService = new PlanExecuteRecordInspectDataQueryService();
        // 找到源业务单据不存在的执行记录id
        List<Long> notExistBillExecRecordIdList = new ArrayList<>(256);
        // The try-with-resources block closes the batch data set even when a bill query throws
        // part way through the batches.
        try (BatchDataSet<BillNotExistExecRecord> batchDataSet = inspectDataQueryService.query(inspectContext, null)) {
            while (batchDataSet.hasNext()) {
                // Each batch list is filtered in place by removeIf, so the split below only sees
                // records that still hold an amount and are not a release or pre-occupy release.
                List<BillNotExistExecRecord> execRecordList = batchDataSet.getBatchData();
                // 过滤掉全部释放和执行动作为释放的数据
                execRecordList.removeIf(
                        billNotExistExecRecord -> billNotExistExecRecord.isAllRelease() ||
                                billNotExistExecRecord.getExecuteOpType() == PlanExecuteOpType.RELEASE
                                || billNotExistExecRecord.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_RELEASE);

                // 分录标识不为空的执行记录
                List<BillNotExistExecRecord> recordsWithEntryId = execRecordList.stream()
                        .filter(billNotExistExecRecord -> EmptyUtil.isNoEmpty(billNotExistExecRecord.getEntryId()))
                        .collect(Collectors.toList());
                // 分录标识为空的执行记录
                List<BillNotExistExecRecord> recordsWithoutEntryId = execRecordList.stream()
                        .filter(billNotExistExecRecord -> EmptyUtil.isEmpty(billNotExistExecRecord.getEntryId()))
                        .collect(Collectors.toList());

                // The two lists are disjoint, so each record is checked once. A record with an
                // entry id fails if either its bill or its entry is missing; a record without one
                // fails only if the bill is missing.
                if (CollectionUtils.isNotEmpty(recordsWithEntryId)) {
                    // 分录id不为空的数据
                    this.checkoutRecordWithEntryId(recordsWithEntryId, notExistBillExecRecordIdList);
                }

                if (CollectionUtils.isNotEmpty(recordsWithoutEntryId)) {
                    // 分录id为空的执行记录
                    this.checkoutRecordWithoutEntryId(recordsWithoutEntryId, notExistBillExecRecordIdList);
                }
            }
        }

        // 存在异常执行记录时，设置巡检结果为异常、待修复，并给日志设置行级异常信息
        if (!CollectionUtils.isEmpty(notExistBillExecRecordIdList)) {
            // The result fields are set only when at least one record failed; otherwise the log
            // keeps whatever values it already had.
            billNotExistLog.setExecResult(InspectionExecResult.EXCEPTION);
            billNotExistLog.setInspectionRepairResult(InspectionRepairResult.PENDING);
            // 拼装异常数据
            List<BillNotExistInfo> billNotExistInfos = notExistBillExecRecordIdList.stream()
                    .map(BillNotExistInfo::createExceptionInfo)
                    .collect(Collectors.toList());
            // One error info is built per failing execution record id, in the order the checkers
            // found them.
            billNotExistLog.setExecRecordErrorInfoList(billNotExistInfos);
        }
    }

    /**
     * 1. 根据实体类型分组,
     * {entity1: [record1, record2], entity2: [record1, record3] }
     * 2. 单据id分组，去重，
     * {entity1: [billId1, billId1],}
     * 3. 查询单据是否存在，
     * 单据id不在查出来的结果中，判定该执行记录为异常数据
     */
    private void checkoutRecordWithoutEntryId(List<BillNotExistExecRecord> execRecordList, List<Long> notExistBillExecRecordIdList) {
        // Collectors.groupingBy rejects a null key, so every record here must have an entity type
        // or the whole inspection throws.
        Map<String, List<BillNotExistExecRecord>> bizRecordMap = execRecordList.stream()
                .collect(Collectors.groupingBy(BillNotExistExecRecord::getEntityType));

        for (Map.Entry<String, List<BillNotExistExecRecord>> entityTypeEntry : bizRecordMap.entrySet()) {
            String entityType = entityTypeEntry.getKey();
            // entity type 分组内的执行记录。
            List<BillNotExistExecRecord> recordsInGroup = entityTypeEntry.getValue();
            // id去重
            Set<Long> billIdListINGroup = recordsInGroup.stream()
                    .map(BillNotExistExecRecord::getBillId)
                    .collect(Collectors.toSet());
            // 查询
            DynamicObjectCollection existBillIdColl = QueryServiceHelper.query(entityType, "id",
                    new QFilter[]{new QFilter("id", "in", billIdListINGroup)});

            // For example, if a group holds bills {10, 11, 12} and the query returns rows for 10
            // and 12, every record pointing at bill 11 is flagged, including several records on
            // that same bill.
            Set<Long> existBillIdSet = existBillIdColl.stream()
                    .map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toSet());

            List<Long> billNotExistRecordIdsInGroup = recordsInGroup.stream()
                    .filter(record -> !existBillIdSet.contains(record.getBillId()))
                    .map(BillNotExistExecRecord::getExecRecordId)
                    .collect(Collectors.toList());

            notExistBillExecRecordIdList.addAll(billNotExistRecordIdsInGroup);
        }
    }

    /**
     * Same grouping as the bill-only check, but each query also selects the entry id columns, and
     * a record passes only if its bill exists and its entry id is among those read for that bill.
     */
    private void checkoutRecordWithEntryId(List<BillNotExistExecRecord> execRecordList, List<Long> notExistBillExecRecordIdList) {
        Map<String, List<BillNotExistExecRecord>> bizRecordMap = execRecordList.stream()
                .collect(Collectors.groupingBy(BillNotExistExecRecord::getEntityType));


        for (Map.Entry<String, List<BillNotExistExecRecord>> entityTypeEntry : bizRecordMap.entrySet()) {
            String entityType = entityTypeEntry.getKey();
            // entity type 分组内的执行记录。
            List<BillNotExistExecRecord> recordsInGroup = entityTypeEntry.getValue();
            // id去重
            Set<Long> billIdListINGroup = recordsInGroup.stream()
                    .map(BillNotExistExecRecord::getBillId)
                    .collect(Collectors.toSet());
            // 查询属性
            Set<String> billEntryNumberList = recordsInGroup.stream()
                    .map(rc -> rc.getEntryNumber() + ".id")
                    .collect(Collectors.toSet());
            // An entry number such as entryentity becomes the field entryentity.id, giving
            // selected props like "id,entryentity.id". Several entry numbers in one group are all
            // selected in the same query.
            String selectedProps = "id," + String.join(",", billEntryNumberList);

            // 查询
            DynamicObjectCollection existBillIdColl = QueryServiceHelper.query(entityType, selectedProps,
                    new QFilter[]{new QFilter("id", "in", billIdListINGroup)});

            // Selecting entry fields returns one row per entry row, so the same bill id can appear
            // many times. This map merges all those rows into one set of entry ids per bill.
            Map<Long, Set<Long>> billIdEntryIdMap = new HashMap<>();
            for (DynamicObject dynamicObject : existBillIdColl) {
                long billId = dynamicObject.getLong("id");

                // Every selected entry column is read from the row, so a bill's set collects ids
                // from every entry type queried for the group, not only the one a given record
                // names.
                Set<Long> entryIdSet = billEntryNumberList.stream()
                        .map(dynamicObject::getLong)
                        .collect(Collectors.toSet());
                // A repeated bill id adds its entry ids to the existing set instead of replacing
                // it; a plain put would keep only the last row's entries.
                if (billIdEntryIdMap.containsKey(billId)) {
                    billIdEntryIdMap.get(billId).addAll(entryIdSet);
                    continue;
                }
                billIdEntryIdMap.put(billId, entryIdSet);
            }

            // For example, if bill 10 returned rows with entry ids {101, 102}, a record on bill 10
            // with entry 103 is flagged, and a record on bill 20 with no rows is flagged at once.
            for (BillNotExistExecRecord execRecord : recordsInGroup) {
                if (!billIdEntryIdMap.containsKey(execRecord.getBillId())) {
                    notExistBillExecRecordIdList.add(execRecord.getExecRecordId());
                    continue;
                }
                Set<Long> entryIdSet = billIdEntryIdMap.get(execRecord.getBillId());
                if (!entryIdSet.contains(execRecord.getEntryId())) {
                    notExistBillExecRecordIdList.add(execRecord.getExecRecordId());
                }
            }
        }
    }

    /**
     * Supplies a new BillNotExistLog, the log type this inspection fills in.
     */
    @Override
    protected BillNotExistLog getLogInstance() {
        return new BillNotExistLog();
    }
}

/*
 * Caches the execute records of one batch of bills, grouped under a "billId#entityType" key, along
 * with the upstream bills of each bill keyed by bill id alone. Lookups copy the records of one
 * bill that match an operation type into a new list. reset clears both maps so the same instance
 * can serve the next batch.
 */
package kd.tmc.fpm.business.mvc.service.inspection.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;

/**
 * 当前一批业务单据（及其上游单据）的执行记录，按单据分组缓存，每批巡检结束后重置
 */
public class BusinessBillExecuteRecordInfo {

    /**
     * key: 单据id#业务实体标识; value: 该单据的执行记录
     */
    private final Map<String, List<PlanExecuteRecord>> billRecordMap = new HashMap<>(16);

    /**
     * key: 单据id; value: 该单据的上游单据
     */
    private final Map<Long, List<ControlBOTPInfo>> upperBillMap = new HashMap<>(16);

    /**
     * 加入执行记录，按记录所属单据分组
     */
    public void addPlanExecuteRecords(Collection<PlanExecuteRecord> planExecuteRecords) {
        for (PlanExecuteRecord record : planExecuteRecords) {
            BillBizInfo billBizInfo = record.getBillBizInfo();
            // Records are appended, so adding the same records twice makes the lookups return
            // duplicates.
            billRecordMap.computeIfAbsent(getKey(billBizInfo.getBillId(), billBizInfo.getEntityType()), k -> new ArrayList<>(4))
                    .add(record);
        }
    }

    /**
     * 记录单据的上游单据
     */
    public void putUpperBillBizInfoList(Long billId, List<ControlBOTPInfo> upperBillBizInfoList) {
        // Replaces any upstream list stored earlier for this bill id; the entity type plays no
        // part in this key.
        upperBillMap.put(billId, upperBillBizInfoList);
    }

    /**
     * 查询单据指定操作类型的执行记录，返回新列表，无记录时为空列表
     */
    public List<PlanExecuteRecord> getPlanExecuteRecordByOp(BillBizInfo billBizInfo, PlanExecuteOpType planExecuteOpType) {
        return getPlanExecuteRecordByOp(billBizInfo.getBillId(), billBizInfo.getEntityType(), planExecuteOpType);
    }

    /**
     * 查询上游单据指定操作类型的执行记录，返回新列表，无记录时为空列表
     */
    public List<PlanExecuteRecord> getPlanExecuteRecordByOp(ControlBOTPInfo controlBOTPInfo, PlanExecuteOpType planExecuteOpType) {
        return getPlanExecuteRecordByOp(controlBOTPInfo.getId(), controlBOTPInfo.getEntityType(), planExecuteOpType);
    }

    public List<ControlBOTPInfo> getUpperBillBIzInfoList(Long billId) {
        // Returns a shared immutable empty list when nothing is stored, so callers must not add to
        // the result.
        return upperBillMap.getOrDefault(billId, Collections.emptyList());
    }

    /**
     * 清空缓存，用于下一批单据
     */
    public void reset() {
        billRecordMap.clear();
        upperBillMap.clear();
    }

    private List<PlanExecuteRecord> getPlanExecuteRecordByOp(Long billId, String entityType, PlanExecuteOpType planExecuteOpType) {
        // Op types are compared by identity, which is sound for enum constants; a missing key
        // yields an empty list.
        return billRecordMap.getOrDefault(getKey(billId, entityType), Collections.emptyList()).stream()
                .filter(record -> record.getExecuteOpType() == planExecuteOpType)
                .collect(Collectors.toList());
    }

    private String getKey(Long billId, String entityType) {
        // Bill id 1001 with entity type "abc" gives "1001#abc", so the same id under two entity
        // types stays in two groups.
        return String.join("#", String.valueOf(billId), entityType);
    }
}

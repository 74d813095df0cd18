package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The control trace id of each bill, and whether the bill starts a new trace.
 */
public class ControlTraceIdInfo implements Serializable {
    private final Map<String, Long> controlTraceIdMap = new HashMap<>();
    private final Set<String> firstBillKeys = new HashSet<>();

    /**
     * Bills are told apart by entity type and id together, so one id under two entity types keeps
     * two entries. Example: type "x" with id 7 gives the key "x_7".
     */
    private static String key(BillBizInfo billBizInfo) {
        return billBizInfo.getEntityType() + "_" + billBizInfo.getBillId();
    }

    /**
     * Records the trace id of a bill; first tells that no bill upstream had a trace yet.
     */
    public void addControlTraceId(Long controlTraceId, BillBizInfo billBizInfo, boolean first) {
        // A later call for the same bill replaces its trace id but never removes a first mark set
        // earlier.
        controlTraceIdMap.put(key(billBizInfo), controlTraceId);
        if (first) {
            firstBillKeys.add(key(billBizInfo));
        }
    }

    /**
     * Null when no trace id was recorded for the bill.
     */
    public Long getControlTraceId(BillBizInfo billBizInfo) {
        return controlTraceIdMap.get(key(billBizInfo));
    }

    public boolean isFirst(BillBizInfo billBizInfo) {
        return firstBillKeys.contains(key(billBizInfo));
    }
}

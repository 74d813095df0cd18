package kd.tmc.fpm.business.domain.model.inspection.log;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;

/**
 * An execute record whose source bill no longer exists, and its repair state.
 */
public class BillNotExistInfo implements Serializable {
    private Long execRecordId;
    private InspectionRepairResult repairResult;

    /**
     * An execute record whose bill no longer exists, waiting for repair.
     */
    public static BillNotExistInfo createExceptionInfo(Long execRecordId) {
        // The class has no setters, so an info built here keeps the record id it was given and
        // stays PENDING.
        BillNotExistInfo info = new BillNotExistInfo();
        info.execRecordId = execRecordId;
        info.repairResult = InspectionRepairResult.PENDING;
        return info;
    }

    public Long getExecRecordId() {
        return execRecordId;
    }

    public InspectionRepairResult getRepairResult() {
        return repairResult;
    }
}

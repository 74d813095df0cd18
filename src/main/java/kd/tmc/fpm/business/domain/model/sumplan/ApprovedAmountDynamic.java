package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An approved amount record as stored, and whether its detail entries are to be read.
 */
public class ApprovedAmountDynamic implements Serializable {
    /**
     * The stored platform record. needSubEntry, which is false unless set, says whether its detail
     * entries are to be read.
     */
    private DynamicObject approvedAmount;
    private boolean needSubEntry;

    public DynamicObject getApprovedAmount() {
        return approvedAmount;
    }

    public void setApprovedAmount(DynamicObject approvedAmount) {
        this.approvedAmount = approvedAmount;
    }

    public boolean isNeedSubEntry() {
        return needSubEntry;
    }

    public void setNeedSubEntry(boolean needSubEntry) {
        this.needSubEntry = needSubEntry;
    }
}

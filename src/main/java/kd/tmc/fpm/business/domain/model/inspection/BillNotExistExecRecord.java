/*
 * Carries one plan execute record together with the bill and bill entry it refers to, for the
 * inspection that checks whether those bills still exist. The bill id, entity type, entry id and
 * entry number locate the bill. The record id, operation type, release flag and amounts describe
 * what the record did.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;

/**
 * An execute record read for the inspection of bills that no longer exist.
 */
public class BillNotExistExecRecord implements Serializable {
    private Long billId;
    private String entityType;
    private Long entryId;
    private String entryNumber;
    /**
     * The id of the execute record itself, distinct from the bill id and entry id above.
     */
    private Long execRecordId;
    private PlanExecuteOpType executeOpType;
    /**
     * A primitive boolean, so it is false until set, while every other field starts null.
     */
    private boolean allRelease;
    private BigDecimal actAmount;
    private String billNo;
    private BigDecimal releasedAmt;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public void setEntryNumber(String entryNumber) {
        this.entryNumber = entryNumber;
    }

    public Long getExecRecordId() {
        return execRecordId;
    }

    public void setExecRecordId(Long execRecordId) {
        this.execRecordId = execRecordId;
    }

    public PlanExecuteOpType getExecuteOpType() {
        return executeOpType;
    }

    public void setExecuteOpType(PlanExecuteOpType executeOpType) {
        this.executeOpType = executeOpType;
    }

    public boolean isAllRelease() {
        return allRelease;
    }

    public void setAllRelease(boolean allRelease) {
        this.allRelease = allRelease;
    }

    public void setActAmount(BigDecimal actAmount) {
        this.actAmount = actAmount;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setReleasedAmt(BigDecimal releasedAmt) {
        this.releasedAmt = releasedAmt;
    }
}

/*
 * Holds one bill's id, number and entity type together with the execute records gathered for it in
 * a control trace, as a plain serializable bean with getters and setters.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The execute records of one bill in a control trace.
 */
public class ControlTraceInfo implements Serializable {
    private Long billId;
    private String billNo;
    private String entityType;
    /**
     * Starts as an empty list, so the getter gives a list to add to until the setter replaces it;
     * the setter keeps the caller's list itself, and null can be set.
     */
    private List<PlanExecuteRecord> executeRecordList = new ArrayList<>();

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public List<PlanExecuteRecord> getExecuteRecordList() {
        return executeRecordList;
    }

    public void setExecuteRecordList(List<PlanExecuteRecord> executeRecordList) {
        this.executeRecordList = executeRecordList;
    }
}

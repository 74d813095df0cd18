/*
 * A serializable bean filled by GatherLoggerConvert.createGatherRecord.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;

/**
 * The outcome of gathering one source bill: whether it succeeded and the message of a failure.
 */
public class GatherRecord implements Serializable {

    /**
     * Read from the bill's id for a source bill, or from its sourcebillid field for a target bill.
     */
    private Long sourceBillId;

    private String sourceBillNo;

    /**
     * A Boolean, not a boolean, because only TRUE counts as success; null is counted and logged as
     * a failure.
     */
    private Boolean executeResult;

    private String message;

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public Boolean getExecuteResult() {
        return executeResult;
    }

    public void setExecuteResult(Boolean executeResult) {
        this.executeResult = executeResult;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

/*
 * Holds the outcome of one repair action as plain mutable state, with a getter and setter for each
 * field and no logic of its own. It ties the detail to a repair by repairId and to a bill by
 * billId, alongside an execute record id and a match rule id.
 */
package kd.tmc.fpm.business.domain.model.inspection.log;

/**
 * 修复记录详情
 */
public class RepairRecordDetail {
    private Long id;
    private Long repairId;
    private Long billId;
    private String entityType;
    /**
     * This primitive defaults to false for a detail that was never marked, while every other field
     * is a reference that stays null until set.
     */
    private boolean successFlag;
    private Long executeRecordId;
    private Long matchRuleId;
    private String failedReason;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRepairId() {
        return repairId;
    }

    public void setRepairId(Long repairId) {
        this.repairId = repairId;
    }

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

    public boolean isSuccessFlag() {
        return successFlag;
    }

    public void setSuccessFlag(boolean successFlag) {
        this.successFlag = successFlag;
    }

    public Long getExecuteRecordId() {
        return executeRecordId;
    }

    public void setExecuteRecordId(Long executeRecordId) {
        this.executeRecordId = executeRecordId;
    }

    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public void setMatchRuleId(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }
}

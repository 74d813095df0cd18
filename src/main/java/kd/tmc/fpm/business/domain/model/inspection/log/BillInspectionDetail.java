package kd.tmc.fpm.business.domain.model.inspection.log;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionTargetType;

public class BillInspectionDetail implements Serializable {
    private String bizBill;
    private Object errorBizBillList;
    private Object errorExecRecordList;
    private Object execResult;
    private String inspectRange;
    private InspectionTargetType inspectTarget;
    private Long matchRuleId;
    private String repairMethod;
    private InspectionRepairResult repairResult;

    public String getBizBill() {
        return bizBill;
    }

    public void setBizBill(String bizBill) {
        this.bizBill = bizBill;
    }

    public Object getErrorBizBillList() {
        return errorBizBillList;
    }

    public Object getErrorExecRecordList() {
        return errorExecRecordList;
    }

    public Object getExecResult() {
        return execResult;
    }

    public String getInspectRange() {
        return inspectRange;
    }

    public void setInspectRange(String inspectRange) {
        this.inspectRange = inspectRange;
    }

    public InspectionTargetType getInspectTarget() {
        return inspectTarget;
    }

    public void setInspectTarget(InspectionTargetType inspectTarget) {
        this.inspectTarget = inspectTarget;
    }

    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public void setMatchRuleId(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    public String getRepairMethod() {
        return repairMethod;
    }

    public void setRepairMethod(String repairMethod) {
        this.repairMethod = repairMethod;
    }

    public InspectionRepairResult getRepairResult() {
        return repairResult;
    }

    public void setRepairResult(InspectionRepairResult repairResult) {
        this.repairResult = repairResult;
    }

    public static class BillObject {
        private Long id;
        private Object inspectErrorType;
        private String number;

        public Long getId() {
            return id;
        }

        public Object getInspectErrorType() {
            return inspectErrorType;
        }

        public String getNumber() {
            return number;
        }
    }
}

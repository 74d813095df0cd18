/*
 * Holds one inspection detail: scalar settings written through setters, plus two lists of entries
 * found in error that are filled by the add methods. Both lists are final and created empty, so
 * hasError works from construction and never meets null. The getters return the live lists, so a
 * caller that adds to them changes this detail. BillObject is an immutable triple of id, number
 * and error type, used for both lists.
 */
package kd.tmc.fpm.business.domain.model.inspection.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.InspectErrorType;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionTargetType;

/**
 * One detail of a business bill inspection: what was inspected, the bills and execute records in error, and the repair.
 */
public class BillInspectionDetail implements Serializable {
    private String bizBill;
    private InspectionExecResult execResult;
    private String inspectRange;
    private InspectionTargetType inspectTarget;
    private Long matchRuleId;
    private String repairMethod;
    private InspectionRepairResult repairResult;

    /**
     * Created with the object and never replaced, so a detail always has a list, possibly empty;
     * getErrorBizBillList returns this same list, not a copy.
     */
    private final List<BillObject> errorBizBillList = new ArrayList<>();
    private final List<BillObject> errorExecRecordList = new ArrayList<>();

    public void addErrorBizBill(BillObject billObject) {
        errorBizBillList.add(billObject);
    }

    /**
     * Appends one execute record in error, despite the List in its name; a null argument is
     * accepted by ArrayList and then counts toward hasError.
     */
    public void addErrorExecRecordList(BillObject billObject) {
        errorExecRecordList.add(billObject);
    }

    public List<BillObject> getErrorBizBillList() {
        return errorBizBillList;
    }

    public List<BillObject> getErrorExecRecordList() {
        return errorExecRecordList;
    }

    /**
     * Whether a bill or an execute record in error was found.
     */
    public boolean hasError() {
        // True when either list has an entry; for example zero bills and one execute record give
        // true, and both empty give false.
        return !errorBizBillList.isEmpty() || !errorExecRecordList.isEmpty();
    }

    public String getBizBill() {
        return bizBill;
    }

    public void setBizBill(String bizBill) {
        this.bizBill = bizBill;
    }

    public InspectionExecResult getExecResult() {
        return execResult;
    }

    public void setExecResult(InspectionExecResult execResult) {
        this.execResult = execResult;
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

    /**
     * Its fields are final and set only by the constructor, so an error entry cannot change after
     * it is added to a list.
     */
    public static class BillObject implements Serializable {
        private final Long id;
        private final String number;
        private final InspectErrorType inspectErrorType;

        public BillObject(Long id, String number, InspectErrorType inspectErrorType) {
            this.id = id;
            this.number = number;
            this.inspectErrorType = inspectErrorType;
        }

        public Long getId() {
            return id;
        }

        public InspectErrorType getInspectErrorType() {
            return inspectErrorType;
        }

        public String getNumber() {
            return number;
        }
    }
}

package kd.tmc.fpm.business.domain.model.inspection.log;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;

public class BillInspectionLog implements Serializable {
    private List<BillInspectionDetail> billInspectionDetailList;
    private Object execResult;
    private InspectionRepairResult inspectionRepairResult;

    public List<BillInspectionDetail> getBillInspectionDetailList() {
        return billInspectionDetailList;
    }

    public Object getExecResult() {
        return execResult;
    }

    public void setExecResult(Object execResult) {
        this.execResult = execResult;
    }

    public void setInspectionRepairResult(InspectionRepairResult inspectionRepairResult) {
        this.inspectionRepairResult = inspectionRepairResult;
    }
}

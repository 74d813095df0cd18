package kd.tmc.fpm.business.domain.model.inspection.log;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;

public class BillNotExistLog implements Serializable {
    private List<BillNotExistInfo> execRecordErrorInfoList;
    private InspectionRepairResult inspectionRepairResult;

    public List<BillNotExistInfo> getExecRecordErrorInfoList() {
        return execRecordErrorInfoList;
    }

    public void setExecRecordErrorInfoList(List<BillNotExistInfo> execRecordErrorInfoList) {
        this.execRecordErrorInfoList = execRecordErrorInfoList;
    }

    public void setInspectionRepairResult(InspectionRepairResult inspectionRepairResult) {
        this.inspectionRepairResult = inspectionRepairResult;
    }
}

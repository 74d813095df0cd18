package kd.tmc.fpm.business.domain.model.inspection.log;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;

public class AmtConsistencyLog implements Serializable {
    private List<AmtExceptionInfo> amtExceptionInfoList;
    private InspectionRepairResult inspectionRepairResult;

    public List<AmtExceptionInfo> getAmtExceptionInfoList() {
        return amtExceptionInfoList;
    }

    public void setInspectionRepairResult(InspectionRepairResult inspectionRepairResult) {
        this.inspectionRepairResult = inspectionRepairResult;
    }
}

package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.inspection.PlanRecordInfo;

public class ControlTraceDetailInfo implements Serializable {
    private List<PlanRecordInfo> currentPlanRecordInfo;

    public List<PlanRecordInfo> getCurrentPlanRecordInfo() {
        return currentPlanRecordInfo;
    }

    public void setCurrentPlanRecordInfo(List<PlanRecordInfo> currentPlanRecordInfo) {
        this.currentPlanRecordInfo = currentPlanRecordInfo;
    }
}

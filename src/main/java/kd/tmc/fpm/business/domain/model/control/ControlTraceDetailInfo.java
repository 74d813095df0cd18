package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The execute records of a bill's control trace: those of the bill itself and those of its upstream bills.
 */
public class ControlTraceDetailInfo implements Serializable {
    private List<PlanRecordInfo> currentPlanRecordInfo;
    private List<PlanRecordInfo> upperPlanRecordInfo;

    public ControlTraceDetailInfo() {
        // Created here so addUpperPlanRecordInfo can always append. The current list has no
        // default.
        this.upperPlanRecordInfo = new ArrayList<>();
    }

    public void addUpperPlanRecordInfo(List<PlanRecordInfo> planRecordInfoList) {
        // Appends to what is already there. A null list throws NullPointerException.
        upperPlanRecordInfo.addAll(planRecordInfoList);
    }

    /**
     * Whether the current bill has execute records of its own.
     */
    public boolean hasCurrent() {
        // Both a null list and an empty one mean the bill has no records of its own.
        return currentPlanRecordInfo != null && !currentPlanRecordInfo.isEmpty();
    }

    public List<PlanRecordInfo> getCurrentPlanRecordInfo() {
        return currentPlanRecordInfo;
    }

    public void setCurrentPlanRecordInfo(List<PlanRecordInfo> currentPlanRecordInfo) {
        this.currentPlanRecordInfo = currentPlanRecordInfo;
    }

    public List<PlanRecordInfo> getUpperPlanRecordInfo() {
        return upperPlanRecordInfo;
    }
}

/*
 * Collects what one inspection of one execute operation type found: bills in error and execute
 * records in error, each in a set that keeps the order of adding. hasError is true once either set
 * holds anything.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;

/**
 * What one inspection of one execute operation found: the bills and execute records in error.
 */
public class InspectControlResult implements Serializable {
    private final PlanExecuteOpType planExecuteOpType;
    /**
     * Duplicates are dropped by BillBizInfo's own equals and hashCode, which isError also relies
     * on.
     */
    private final Set<BillBizInfo> billBizInfos = new LinkedHashSet<>();
    /**
     * PlanRecordInfo treats two entries as equal when their id and error type match, so the same
     * record can be listed once per error type.
     */
    private final Set<PlanRecordInfo> planRecordInfos = new LinkedHashSet<>();

    public InspectControlResult(PlanExecuteOpType planExecuteOpType) {
        this.planExecuteOpType = planExecuteOpType;
    }

    public PlanExecuteOpType getPlanExecuteOpType() {
        return planExecuteOpType;
    }

    public void addBillBizInfo(BillBizInfo billBizInfo) {
        billBizInfos.add(billBizInfo);
    }

    public boolean isError(BillBizInfo billBizInfo) {
        return billBizInfos.contains(billBizInfo);
    }

    public void addPlanRecordInfo(PlanRecordInfo planRecordInfo) {
        planRecordInfos.add(planRecordInfo);
    }

    public Set<BillBizInfo> getBillBizInfos() {
        return billBizInfos;
    }

    public Set<PlanRecordInfo> getPlanRecordInfos() {
        return planRecordInfos;
    }

    public boolean hasError() {
        return !billBizInfos.isEmpty() || !planRecordInfos.isEmpty();
    }
}

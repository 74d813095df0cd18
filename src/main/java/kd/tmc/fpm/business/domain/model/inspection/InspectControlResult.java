package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;

public class InspectControlResult implements Serializable {
    private Set<BillBizInfo> billBizInfos;
    private PlanExecuteOpType planExecuteOpType;
    private Set<PlanRecordInfo> planRecordInfos;

    public Set<BillBizInfo> getBillBizInfos() {
        return billBizInfos;
    }

    public PlanExecuteOpType getPlanExecuteOpType() {
        return planExecuteOpType;
    }

    public Set<PlanRecordInfo> getPlanRecordInfos() {
        return planRecordInfos;
    }
}

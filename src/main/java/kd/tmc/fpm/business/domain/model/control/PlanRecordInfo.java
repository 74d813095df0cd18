/*
 * Captures the fields of a PlanExecuteRecord that control matching uses: bill id, entity name,
 * report org, report type, op type, actual amount and a DimensionCombination built from the
 * record. These values are copied once in the constructor, so later changes to the record show up
 * only through getPlanExecuteRecord. isMatch compares two infos by their dimension combinations.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.math.BigDecimal;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;

public class PlanRecordInfo {
    private Long billId;
    private String entityName;
    private Long reportOrgId;
    private Long reportTypeId;
    private BigDecimal actAmt;
    private DimensionCombination dimensionCombination;
    private PlanExecuteRecord planExecuteRecord;
    private PlanExecuteOpType planExecuteOpType;
    private static Log logger = LogFactory.getLog(PlanRecordInfo.class);
    /**
     * The record and its billBizInfo must be non-null. reportOrgId is read from the built
     * DimensionCombination, not directly from the record.
     */
    public PlanRecordInfo(PlanExecuteRecord planExecuteRecord){
        this.planExecuteRecord = planExecuteRecord;
        billId = planExecuteRecord.getBillBizInfo().getBillId();
        dimensionCombination =
                new DimensionCombination(planExecuteRecord);
        //管控匹配时增加报告类型
        reportOrgId = dimensionCombination.getReportOrgId();
        reportTypeId = planExecuteRecord.getReportTypeId();
        planExecuteOpType = planExecuteRecord.getExecuteOpType();
        entityName = planExecuteRecord.getBillBizInfo().getEntityType();
        actAmt = planExecuteRecord.getActAmount();
    }
    public Long getBillId() {
        return billId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public DimensionCombination getDimensionCombination() {
        return dimensionCombination;
    }

    public PlanExecuteRecord getPlanExecuteRecord() {
        return planExecuteRecord;
    }

    public String getEntityName() {
        return entityName;
    }

    public PlanExecuteOpType getPlanExecuteOpType() {
        return planExecuteOpType;
    }

    public BigDecimal getActAmt() {
        return actAmt;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }


    /**
     * Only the dimension combinations are compared. Bill id, report type, op type and amount play
     * no part in the match.
     */
    public boolean isMatch(PlanRecordInfo planRecordInfo){
        return this.dimensionCombination.isMatch(
                planRecordInfo.getDimensionCombination());
    }
}

package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.BillStatusEnum;

/**
 * 单据状态 of a plan record, stored in billstatus.
 */
public enum BillStatus implements ITypeEnum {

    //暂存
    STAGE(BillStatusEnum.STAGE),

    //已提交
    COMMITTED(BillStatusEnum.COMMITTED),

    //已审核
    AUDITED(BillStatusEnum.AUDITED);

    private final String number;

    /**
     * The number is the BillStatusEnum code, so billstatus holds the same text either enum writes.
     */
    BillStatus(BillStatusEnum billStatusEnum) {
        this.number = billStatusEnum.getCode();
    }

    @Override
    public String getNumber() {
        return number;
    }
}

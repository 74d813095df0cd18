package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;

/**
 * 审批状态 of an inout collect bill; the numbers are the codes of InoutCollectApprovalStatusEnum.
 */
public enum ApprovalStatus implements ITypeEnum {

    NOT_APPROVAL(InoutCollectApprovalStatusEnum.NOT_APPROVAL),
    APPROVED(InoutCollectApprovalStatusEnum.APPROVED);

    private final String number;

    /**
     * The number is the InoutCollectApprovalStatusEnum code, so both enums store the same text.
     */
    ApprovalStatus(InoutCollectApprovalStatusEnum source) {
        this.number = source.getCode();
    }

    @Override
    public String getNumber() {
        return number;
    }
}

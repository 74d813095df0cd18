package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.InoutCollectApplyStatusEnum;

/**
 * 申请状态 of an inout collect bill; the numbers are the codes of InoutCollectApplyStatusEnum.
 */
public enum ApplyStatus implements ITypeEnum {

    NOT_APPLY(InoutCollectApplyStatusEnum.NOT_APPLY),
    APPLYING(InoutCollectApplyStatusEnum.APPLYING),
    APPLIED(InoutCollectApplyStatusEnum.APPLIED);

    private final String number;

    /**
     * The number is the InoutCollectApplyStatusEnum code, so a change to that code changes what is
     * stored here.
     */
    ApplyStatus(InoutCollectApplyStatusEnum source) {
        this.number = source.getCode();
    }

    @Override
    public String getNumber() {
        return number;
    }
}

/*
 * A single adjust-reason field type, whose stored number is taken from the value of
 * AuxiliaryFieldTypeEnum.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.AuxiliaryFieldTypeEnum;

/**
 * 辅助字段类型; the numbers are the values of AuxiliaryFieldTypeEnum.
 */
public enum AuxiliaryFieldType implements ITypeEnum {

    ADJUST_REASON(AuxiliaryFieldTypeEnum.ADJUST_REASON);

    private final String number;

    AuxiliaryFieldType(AuxiliaryFieldTypeEnum typeEnum) {
        // Copied once when the constant is built, so this enum holds no literal of its own.
        this.number = typeEnum.getValue();
    }

    @Override
    public String getNumber() {
        return number;
    }
}

package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.ControlIntensityEnum;

/**
 * 控制强度 of a control strategy detail; the constants carry the names and values of ControlIntensityEnum.
 */
public enum ControlIntensityType implements ITypeEnum {

    RIGID(ControlIntensityEnum.RIGID),
    SOFT(ControlIntensityEnum.SOFT);

    private final String number;

    /**
     * The number is the ControlIntensityEnum value, so either enum reads the same stored
     * controlintensity.
     */
    ControlIntensityType(ControlIntensityEnum source) {
        this.number = source.getValue();
    }

    @Override
    public String getNumber() {
        return number;
    }
}

/*
 * Enumerates the two control intensities, each pairing a stored value with a multi-language name.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 控制强度, stored in the entry_controlintensity of a control way config.
 */
public enum ControlIntensityEnum {

    RIGID("rigid", new MultiLangEnumBridge("刚性控制", "ControlIntensityEnum_0", "tmc-fpm-common")),
    SOFT("soft", new MultiLangEnumBridge("柔性控制", "ControlIntensityEnum_1", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    ControlIntensityEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the bridge itself rather than resolved text, so the caller loads the localized name
     * when it needs it.
     */
    public MultiLangEnumBridge getName() {
        return name;
    }
}

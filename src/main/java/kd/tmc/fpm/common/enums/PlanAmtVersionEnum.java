package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 计划额度版本 an analysis report shows; the values are the codes of the preset metric types.
 */
public enum PlanAmtVersionEnum {

    /**
     * Each value equals both its constant name and the code of a preset metric type. Changing
     * either one breaks the link to report data.
     */
    REPORTPLANAMT("REPORTPLANAMT", new MultiLangEnumBridge("上报额度", "PlanAmtVersionEnum_0", "tmc-fpm-common")),
    ORIGINALPLANAMT("ORIGINALPLANAMT", new MultiLangEnumBridge("核定额度", "PlanAmtVersionEnum_1", "tmc-fpm-common")),
    PLANAMT("PLANAMT", new MultiLangEnumBridge("计划额度", "PlanAmtVersionEnum_2", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    PlanAmtVersionEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The name of the version with the given value; null when none has it.
     */
    public static String getNameByVal(String value) {
        for (PlanAmtVersionEnum version : values()) {
            // The match is exact and keeps case, so a lowercase code or a null value gives null.
            if (version.value.equals(value)) {
                return version.getName();
            }
        }
        return null;
    }
}

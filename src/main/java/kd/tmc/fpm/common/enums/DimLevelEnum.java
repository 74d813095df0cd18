package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 维度级别 of a template dimension layout, stored as an integer.
 */
public enum DimLevelEnum {

    ONE(1, new MultiLangEnumBridge("一级", "DimLevelEnum_0", "tmc-fpm-common")),
    TWO(2, new MultiLangEnumBridge("二级", "DimLevelEnum_1", "tmc-fpm-common")),
    THREE(3, new MultiLangEnumBridge("三级", "DimLevelEnum_2", "tmc-fpm-common"));

    /**
     * An Integer, so compare stored levels with equals rather than ==.
     */
    private final Integer value;

    private final MultiLangEnumBridge name;

    DimLevelEnum(Integer value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public Integer getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The name of the level written as the given text (e.g. "2"); null when no level has it.
     */
    public static String getName(String value) {
        for (DimLevelEnum level : values()) {
            // Compared as text, so only plain digits match: "2" finds TWO, while "02" or " 2" give
            // null.
            if (String.valueOf(level.value).equals(value)) {
                return level.getName();
            }
        }
        return null;
    }
}

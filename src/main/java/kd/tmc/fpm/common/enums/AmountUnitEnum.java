/*
 * Enumerates the amount units, pairing each stored text value with a multi-language display name;
 * get maps a stored value back to its unit.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 金额单位; the values are the numbers that AmountUnit stores.
 */
public enum AmountUnitEnum {

    /**
     * Units are looked up by these lower-case value strings, not by constant name, so stored data
     * must hold the values (case aside).
     */
    ONE("one", new MultiLangEnumBridge("元", "AmountUnitEnum_0", "tmc-fpm-common")),
    THOUSAND("thousand", new MultiLangEnumBridge("千元", "AmountUnitEnum_1", "tmc-fpm-common")),
    TEN_THOUSAND("ten_thousand", new MultiLangEnumBridge("万元", "AmountUnitEnum_2", "tmc-fpm-common")),
    MILLION("million", new MultiLangEnumBridge("百万元", "AmountUnitEnum_3", "tmc-fpm-common")),
    HUNDRED_MILLION("hundred_million", new MultiLangEnumBridge("亿元", "AmountUnitEnum_4", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    AmountUnitEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Resolves the localized text on every call instead of caching it.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * The unit with the given value, ignoring case; null when none has it.
     */
    public static AmountUnitEnum get(String value) {
        // A null value matches nothing, because equalsIgnoreCase returns false for null, so
        // get(null) gives null instead of throwing.
        for (AmountUnitEnum unit : values()) {
            if (unit.value.equalsIgnoreCase(value)) {
                return unit;
            }
        }
        return null;
    }
}

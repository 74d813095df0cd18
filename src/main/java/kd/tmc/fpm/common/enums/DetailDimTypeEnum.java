/*
 * Enumerates the detail plan field types: plan date, plan amount and extension fields 9 to 16,
 * each with a stored value and a multi-language name. getByValue maps stored text back to a
 * constant.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 明细计划字段类型, stored in the detaildimtype of a detail plan field; the values are the numbers of DetailDimType.
 */
public enum DetailDimTypeEnum {

    PLAN_DATE("plan_date", new MultiLangEnumBridge("计划日期", "DetailDimTypeEnum_0", "tmc-fpm-common")),
    PLAN_AMOUNT("plan_amount", new MultiLangEnumBridge("计划金额", "DetailDimTypeEnum_1", "tmc-fpm-common")),
    /**
     * The extension values follow the form extra_N, and since the lookup ignores case,
     * getByValue("EXTRA_9") returns EXTRA_9.
     */
    EXTRA_9("extra_9", new MultiLangEnumBridge("扩展字段9", "DetailDimTypeEnum_2", "tmc-fpm-common")),
    EXTRA_10("extra_10", new MultiLangEnumBridge("扩展字段10", "DetailDimTypeEnum_3", "tmc-fpm-common")),
    EXTRA_11("extra_11", new MultiLangEnumBridge("扩展字段11", "DetailDimTypeEnum_4", "tmc-fpm-common")),
    EXTRA_12("extra_12", new MultiLangEnumBridge("扩展字段12", "DetailDimTypeEnum_5", "tmc-fpm-common")),
    EXTRA_13("extra_13", new MultiLangEnumBridge("扩展字段13", "DetailDimTypeEnum_6", "tmc-fpm-common")),
    EXTRA_14("extra_14", new MultiLangEnumBridge("扩展字段14", "DetailDimTypeEnum_7", "tmc-fpm-common")),
    EXTRA_15("extra_15", new MultiLangEnumBridge("扩展字段15", "DetailDimTypeEnum_8", "tmc-fpm-common")),
    EXTRA_16("extra_16", new MultiLangEnumBridge("扩展字段16", "DetailDimTypeEnum_9", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    DetailDimTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Loads the localized text on every call rather than caching it.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * The type with the given value, ignoring case; null when none has it.
     */
    public static DetailDimTypeEnum getByValue(String value) {
        // Walks the constants in declaration order and returns the first match; a null value
        // matches none, so the method gives null instead of throwing.
        for (DetailDimTypeEnum type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}

/*
 * Enumerates the auxiliary field types, here one constant; it pairs its stored value with a
 * multi-language name that is resolved each time getName is called.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 辅助字段类型, stored in the type of an auxiliary field.
 */
public enum AuxiliaryFieldTypeEnum {

    ADJUST_REASON("adjustreason", new MultiLangEnumBridge("调整原因", "AuxiliaryFieldTypeEnum_0", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    AuxiliaryFieldTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }
}

/*
 * Says how a field mapping obtains its value: copied from a source field or computed by a formula,
 * each with a stored code and a localizable label.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 取值方式 of a field mapping: a source field or a calculated formula.
 */
public enum GetValueTypeEnum {

    /**
     * The codes are lowercase snake-case strings, and getValue returns them unchanged for storing
     * and comparing.
     */
    SOURCE_FIELD("source_field", new MultiLangEnumBridge("来源字段", "GetValueTypeEnum_0", "tmc-fpm-common")),
    CALC_FORMULA("calc_formula", new MultiLangEnumBridge("计算公式", "GetValueTypeEnum_1", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    GetValueTypeEnum(String value, MultiLangEnumBridge name) {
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

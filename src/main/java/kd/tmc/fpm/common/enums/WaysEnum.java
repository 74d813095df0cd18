package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 编报方式 of a subject member, stored in its ways; the values are the numbers of ReportInputType.
 */
public enum WaysEnum {

    /**
     * The values are digit strings and are compared as text, never as numbers.
     */
    MANUAL_INPUT("0", new MultiLangEnumBridge("手工录入", "WaysEnum_0", "tmc-fpm-common")),
    FORMULA_TERM("1", new MultiLangEnumBridge("公式项", "WaysEnum_1", "tmc-fpm-common")),
    SUMMARY_ITEM("2", new MultiLangEnumBridge("汇总项", "WaysEnum_2", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    WaysEnum(String value, MultiLangEnumBridge name) {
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

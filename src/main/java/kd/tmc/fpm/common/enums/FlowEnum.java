/*
 * Defines the five flow directions, mapping each to a one-letter code and a localizable label.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 流向, the values are the numbers of FlowType.
 */
public enum FlowEnum {

    /**
     * BALANCE through NETINFLOW take letters A to E in order; the letters must stay equal to the
     * FlowType numbers, so changing a code here means changing it there too.
     */
    BALANCE("A", new MultiLangEnumBridge("余额", "FlowEnum_0", "tmc-fpm-common")),
    INFLOW("B", new MultiLangEnumBridge("流入", "FlowEnum_1", "tmc-fpm-common")),
    OUTFLOW("C", new MultiLangEnumBridge("流出", "FlowEnum_2", "tmc-fpm-common")),
    NONLIMIT("D", new MultiLangEnumBridge("不限", "FlowEnum_3", "tmc-fpm-common")),
    NETINFLOW("E", new MultiLangEnumBridge("净流入", "FlowEnum_4", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    FlowEnum(String value, MultiLangEnumBridge name) {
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

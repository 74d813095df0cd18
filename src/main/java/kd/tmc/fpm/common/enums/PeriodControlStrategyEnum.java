/*
 * Names the two period control strategies, control within the current period or by detail period,
 * each with a code and a localizable label.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 期间控制策略; the constants carry the names and values of PeriodControlStrategyType.
 */
public enum PeriodControlStrategyEnum {

    /**
     * Codes are in upper camel case, as the names of PeriodControlStrategyType are; a lowercase or
     * snake-case value will not equal them.
     */
    CURRENT_CONTROL("CurrentControl", new MultiLangEnumBridge("本期间控制", "PeriodControlStrategyEnum_0", "tmc-fpm-common")),
    DETAIL_PERIOD_CONTROL("DetailPeriodControl", new MultiLangEnumBridge("明细期间控制", "PeriodControlStrategyEnum_1", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    PeriodControlStrategyEnum(String value, MultiLangEnumBridge name) {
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

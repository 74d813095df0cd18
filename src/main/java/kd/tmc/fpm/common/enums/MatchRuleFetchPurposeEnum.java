/*
 * States what a match rule fetches data for, execute control or plan reporting, each as a stored
 * code with a localizable label.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 匹配规则取数用途, stored in the fetchpurpose of a match rule.
 */
public enum MatchRuleFetchPurposeEnum {

    /**
     * Codes are snake-case strings read through getCode; they are the values kept in fetchpurpose.
     */
    EXECUTE_CONTROL("execute_control", new MultiLangEnumBridge("执行控制", "MatchRuleFetchPurposeEnum_0", "tmc-fpm-common")),
    PLAN_REPORT("plan_report", new MultiLangEnumBridge("计划编报", "MatchRuleFetchPurposeEnum_1", "tmc-fpm-common"));

    private final String code;

    private final MultiLangEnumBridge name;

    MatchRuleFetchPurposeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }
}

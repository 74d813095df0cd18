/*
 * Pairs each placeholder's formula text with a localized display name. The formula text is used as
 * the value, and a display name is kept for showing to users.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 分析指标公式中的基础指标占位符; each value is the text that stands for the amount in a formula.
 */
public enum ReportValueFormulaTypeEnum {

    /**
     * Each value spells the constant's own name, so value and name() are equal for all six
     * constants.
     */
    PRE_QUOTA("PRE_QUOTA", new MultiLangEnumBridge("预占用额度", "ReportValueFormulaTypeEnum_0", "tmc-fpm-business")),
    PLAN_QUOTA("PLAN_QUOTA", new MultiLangEnumBridge("计划额度", "ReportValueFormulaTypeEnum_1", "tmc-fpm-business")),
    ORIGIN_QUOTA("ORIGIN_QUOTA", new MultiLangEnumBridge("核定额度", "ReportValueFormulaTypeEnum_2", "tmc-fpm-business")),
    REPORT_QUOTA("REPORT_QUOTA", new MultiLangEnumBridge("上报额度", "ReportValueFormulaTypeEnum_3", "tmc-fpm-business")),
    EXECUTED_QUOTA("EXECUTED_QUOTA", new MultiLangEnumBridge("已执行额度", "ReportValueFormulaTypeEnum_4", "tmc-fpm-business")),
    PLAN_TEM_QUOTA("PLAN_TEM_QUOTA", new MultiLangEnumBridge("计划参考值", "ReportValueFormulaTypeEnum_5", "tmc-fpm-business"));

    private final String value;

    private final MultiLangEnumBridge name;

    ReportValueFormulaTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * loadKDString runs on every call, so the display text is fetched each time instead of being
     * cached in the enum.
     */
    public String getName() {
        return name.loadKDString();
    }
}

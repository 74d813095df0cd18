/*
 * Defines the four plan states of a report with one-letter codes and localizable labels, and
 * offers static helpers that test or name a raw stored code without first turning it into a
 * constant.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 计划状态 of a report, stored in planstatus.
 */
public enum ReportPlanStatusEnum {

    /**
     * INEFFECTIVE (A) covers both not yet effective and not yet reported, so the stored code alone
     * does not tell these two apart.
     */
    INEFFECTIVE("A", new MultiLangEnumBridge("未生效/未上报", "ReportPlanStatusEnum_0", "tmc-fpm-common")),
    EFFECTIVE("B", new MultiLangEnumBridge("已生效", "ReportPlanStatusEnum_1", "tmc-fpm-common")),
    REPORTING("C", new MultiLangEnumBridge("上报中", "ReportPlanStatusEnum_2", "tmc-fpm-common")),
    BEBACK("D", new MultiLangEnumBridge("被打回", "ReportPlanStatusEnum_3", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    ReportPlanStatusEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The name of the status with the given value; null when no status has it.
     */
    public static String getName(String value) {
        // Scans constants in declaration order and returns the label of the one whose code equals
        // the argument; since codes A to D are unique, at most one matches, so C gives the
        // reporting label while null or X gives null.
        for (ReportPlanStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status.getName();
            }
        }
        return null;
    }

    /**
     * Each is-helper calls equals on the constant's own code, so a null argument returns false
     * instead of throwing.
     */
    public static boolean isIneffective(String value) {
        return INEFFECTIVE.value.equals(value);
    }

    public static boolean isEffective(String value) {
        return EFFECTIVE.value.equals(value);
    }

    public static boolean isReporting(String value) {
        return REPORTING.value.equals(value);
    }

    public static boolean isBeback(String value) {
        return BEBACK.value.equals(value);
    }
}

/*
 * Tracks a report's adjustment state as unchanged, changing or changed, each a lowercase code with
 * a localizable label.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 调整状态 of a report, stored in changestatus; the names match ReportPlanChangeStatus.
 */
public enum ReportPlanChangeStatusEnum {

    /**
     * The codes are the constant names in lower case without separators; getValue returns the
     * string stored in changestatus.
     */
    UNCHANGE("unchange", new MultiLangEnumBridge("未调整", "ReportPlanChangeStatusEnum_0", "tmc-fpm-common")),
    CHANGING("changing", new MultiLangEnumBridge("调整中", "ReportPlanChangeStatusEnum_1", "tmc-fpm-common")),
    CHANGED("changed", new MultiLangEnumBridge("已调整", "ReportPlanChangeStatusEnum_2", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    ReportPlanChangeStatusEnum(String value, MultiLangEnumBridge name) {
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

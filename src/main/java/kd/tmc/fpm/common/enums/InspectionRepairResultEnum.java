/*
 * Gives the three outcomes of repairing an issue found by inspection, each with a stored code and
 * a localizable label.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 巡检修复结果.
 */
public enum InspectionRepairResultEnum {

    /**
     * Each code is the constant's own name in upper case, so name() and getValue agree; a renamed
     * constant would no longer match values already stored under the old code.
     */
    REPAIRED("REPAIRED", new MultiLangEnumBridge("已修复", "InspectionRepairResultEnum_0", "tmc-fpm-common")),
    PENDING("PENDING", new MultiLangEnumBridge("待修复", "InspectionRepairResultEnum_1", "tmc-fpm-common")),
    FAILED("FAILED", new MultiLangEnumBridge("修复失败", "InspectionRepairResultEnum_2", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    InspectionRepairResultEnum(String value, MultiLangEnumBridge name) {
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

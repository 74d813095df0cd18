/*
 * Sets at which org levels a body system applies control: last level, middle levels or all levels.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 组织控制级次, stored in the orgcontrol of a body system.
 */
public enum OrgControlEnum {

    /**
     * Codes are snake-case strings returned by getCode and stored in orgcontrol, each paired with
     * a localizable label.
     */
    LAST_STAGE("last_stage", new MultiLangEnumBridge("末级控制", "OrgControlEnum_0", "tmc-fpm-common")),
    MID_STAGE("mid_stage", new MultiLangEnumBridge("中间级控制", "OrgControlEnum_1", "tmc-fpm-common")),
    ALL_STAGE("all_stage", new MultiLangEnumBridge("所有级次控制", "OrgControlEnum_2", "tmc-fpm-common"));

    private final String code;

    private final MultiLangEnumBridge name;

    OrgControlEnum(String code, MultiLangEnumBridge name) {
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

/*
 * Enumerates the business base-data ranges, here one constant; it pairs the stored value with a
 * multi-language name that is loaded each time getName is called.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 业务基础资料范围, stored in the bizbdrange of a dimension entry.
 */
public enum BizBDRangeEnum {

    SUBLEVEL("sublevel", new MultiLangEnumBridge("明细到下级", "BizBDRangeEnum_0", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    BizBDRangeEnum(String value, MultiLangEnumBridge name) {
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

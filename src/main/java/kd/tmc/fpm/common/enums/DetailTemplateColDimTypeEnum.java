/*
 * Enumerates the template column dimension types, here the single DETAIL constant; getValue gives
 * its stored text and getName its localized name.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 明细模板列维度类型, stored in the coldimtype of a template column entry.
 */
public enum DetailTemplateColDimTypeEnum {

    DETAIL("detail", new MultiLangEnumBridge("明细字段", "DetailTemplateColDimTypeEnum_0", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    DetailTemplateColDimTypeEnum(String value, MultiLangEnumBridge name) {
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

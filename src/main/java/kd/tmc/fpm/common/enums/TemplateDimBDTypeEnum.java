package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 模板维度的基础资料类型, stored in the dimbdtype of a template dimension entry: the entity the dimension comes from.
 */
public enum TemplateDimBDTypeEnum {

    /**
     * Each value is an entity number, which a dimension entry stores; changing it leaves existing
     * entries pointing at no known type.
     */
    DIM("fpm_dimension", new MultiLangEnumBridge("维度", "TemplateDimBDTypeEnum_0", "tmc-fpm-common")),
    DETAILPLAN("fpm_detailplanfields", new MultiLangEnumBridge("明细计划字段", "TemplateDimBDTypeEnum_1", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    TemplateDimBDTypeEnum(String value, MultiLangEnumBridge name) {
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

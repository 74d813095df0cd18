package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 明细计划字段数据类型, stored in the datatype of a detail plan field; the values are the numbers of DetailDataType.
 */
public enum DetailPlanFieldDataTypeEnum {

    /**
     * The values are the stored datatype text; there is no lookup by value here.
     */
    TEXT("text", new MultiLangEnumBridge("文本", "DetailPlanFieldDataTypeEnum_0", "tmc-fpm-common")),
    BASEDATA("basedata", new MultiLangEnumBridge("基础资料", "DetailPlanFieldDataTypeEnum_1", "tmc-fpm-common")),
    ENUM("enum", new MultiLangEnumBridge("枚举", "DetailPlanFieldDataTypeEnum_2", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    DetailPlanFieldDataTypeEnum(String value, MultiLangEnumBridge name) {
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

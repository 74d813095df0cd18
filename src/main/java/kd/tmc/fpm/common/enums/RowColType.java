package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 维度位置 of a template layout row, stored in its dimtype; the values are the numbers of DimLocation.
 */
public enum RowColType {

    /**
     * Lookups go by these stored values, not by the constant names, so changing a value strands
     * layout rows already saved with it.
     */
    PAGE("page", new MultiLangEnumBridge("页面维", "RowColType_0", "tmc-fpm-common")),
    ROW("row", new MultiLangEnumBridge("行维", "RowColType_1", "tmc-fpm-common")),
    COL("col", new MultiLangEnumBridge("列维", "RowColType_2", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    RowColType(String value, MultiLangEnumBridge name) {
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
     * The name of the position with the given value; null when none has it.
     */
    public static String getName(String value) {
        for (RowColType type : values()) {
            // Comparing from the constant's side means a null value matches nothing and yields
            // null rather than throwing.
            if (type.value.equals(value)) {
                return type.getName();
            }
        }
        return null;
    }
}

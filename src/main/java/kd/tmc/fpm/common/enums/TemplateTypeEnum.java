package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 模板类型, stored in the templatetype of a template; the values are the numbers of TemplateType.
 */
public enum TemplateTypeEnum {

    /**
     * The stored codes (FIX, DET) differ from the constant names, so stored data must be read
     * through get, not valueOf.
     */
    FIXED("FIX", new MultiLangEnumBridge("固定表", "TemplateTypeEnum_0", "tmc-fpm-common")),
    DETAIL("DET", new MultiLangEnumBridge("明细表", "TemplateTypeEnum_1", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    TemplateTypeEnum(String value, MultiLangEnumBridge name) {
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
     * The type stored under the given value; null when the value is null or unknown.
     */
    public static TemplateTypeEnum get(String value) {
        for (TemplateTypeEnum type : values()) {
            // Comparing from the constant's side makes a null value return null; callers must
            // handle null for unknown or missing values.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}

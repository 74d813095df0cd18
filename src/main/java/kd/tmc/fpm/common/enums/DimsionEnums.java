package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 预置维度: the number is the basedata value of a dimension (as DimensionType numbers it), the
 * metadata the entity that holds its members (org and subject members have their own entities; the
 * others are kept in fpm_member, told apart by dimtype).
 */
public enum DimsionEnums {

    /**
     * The numbers are the stored basedata values. Lookup ignores case, so two numbers that differ
     * only in case would leave the later constant unreachable.
     */
    ORG("Org", new MultiLangEnumBridge("组织", "DimsionEnums_0", "tmc-fpm-common"), "fpm_orgmember"),
    PERIOD("Period", new MultiLangEnumBridge("期间", "DimsionEnums_1", "tmc-fpm-common"), "fpm_member"),
    CURRENCY("Currency", new MultiLangEnumBridge("币别", "DimsionEnums_2", "tmc-fpm-common"), "fpm_member"),
    SUBJECT("Subjects", new MultiLangEnumBridge("计划科目", "DimsionEnums_3", "tmc-fpm-common"), "fpm_membersubject"),
    SETLTMENT("Settlement Method", new MultiLangEnumBridge("结算方式", "DimsionEnums_4", "tmc-fpm-common"), "fpm_member"),
    COMPANY("Company", new MultiLangEnumBridge("企业", "DimsionEnums_5", "tmc-fpm-common"), "fpm_member"),
    METRIC("Metric", new MultiLangEnumBridge("度量", "DimsionEnums_6", "tmc-fpm-common"), "fpm_member");

    private final String number;

    private final MultiLangEnumBridge name;

    private final String metadata;

    DimsionEnums(String number, MultiLangEnumBridge name, String metadata) {
        this.number = number;
        this.name = name;
        this.metadata = metadata;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getMetadata() {
        return metadata;
    }

    /**
     * Matching ignores case; an unknown or null number gives null.
     */
    public static DimsionEnums getDimsionByNumber(String number) {
        for (DimsionEnums dimsion : values()) {
            // Calling on the constant's own number means a null argument gives no match instead of
            // throwing. Declaration order decides which constant is found first.
            if (dimsion.number.equalsIgnoreCase(number)) {
                return dimsion;
            }
        }
        return null;
    }
}

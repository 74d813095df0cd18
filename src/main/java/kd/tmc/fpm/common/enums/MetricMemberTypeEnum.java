package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 度量成员类型, stored in the metrictype of a metric member.
 */
public enum MetricMemberTypeEnum {

    /**
     * METRIC here is a member type, stored as metric in metrictype. It is not the DimsionEnums
     * dimension of the same name.
     */
    METRIC("metric", new MultiLangEnumBridge("度量", "MetricMemberTypeEnum_0", "tmc-fpm-common")),
    BASE("base", new MultiLangEnumBridge("基础指标", "MetricMemberTypeEnum_1", "tmc-fpm-common")),
    ANALYSE("analyse", new MultiLangEnumBridge("分析指标", "MetricMemberTypeEnum_2", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    MetricMemberTypeEnum(String value, MultiLangEnumBridge name) {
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
     * The type stored under the given code; null when the code is null or unknown.
     */
    public static MetricMemberTypeEnum getEnumByCode(String code) {
        for (MetricMemberTypeEnum type : values()) {
            // getEnumByCode reads value and matches it exactly, with case. Calling equals on the
            // constant means a null code gives null.
            if (type.value.equals(code)) {
                return type;
            }
        }
        return null;
    }
}

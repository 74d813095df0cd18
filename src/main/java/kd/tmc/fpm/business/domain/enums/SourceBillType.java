package kd.tmc.fpm.business.domain.enums;

/**
 * 执行偏差分析的来源单据类型, stored in sourcebilltype.
 */
public enum SourceBillType {

    REPORT("report"),
    SUMPLAN("sumplan");

    private final String value;

    SourceBillType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The type stored under the given value; null when the value is null or unknown.
     */
    public static SourceBillType getStatusByVal(String value) {
        // The comparison runs on the constant's value, so a null value returns null instead of
        // throwing.
        for (SourceBillType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}

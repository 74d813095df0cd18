package kd.tmc.fpm.business.domain.enums;

/**
 * 编报校验规则的校验类型, stored in checktype.
 */
public enum ReportVerifyCheckTypeEnum {

    //表间校验
    BETWEEN_TABLE("between_table");

    private final String code;

    ReportVerifyCheckTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The check type with the given code; null when the code is null or unknown.
     */
    public static ReportVerifyCheckTypeEnum getByCode(String code) {
        // The comparison runs on the constant's code, so a null code returns null instead of
        // throwing.
        for (ReportVerifyCheckTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}

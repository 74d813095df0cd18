package kd.tmc.fpm.business.domain.enums;

/**
 * 成员类型: a member of a dimension, or the value kind of a detail dimension (stored in its
 * datatype field, with the numbers of DetailDataType).
 */
public enum MemberType {

    DIM_MEMBER("dimmember"),
    /**
     * The detail kinds take DetailDataType's numbers, so one stored datatype reads as a constant
     * of either enum.
     */
    TEXT(DetailDataType.TEXT.getNumber()),
    AMOUNT(DetailDataType.AMOUNT.getNumber()),
    DATE(DetailDataType.DATE.getNumber()),
    BASE_DATA(DetailDataType.BASEDATA.getNumber()),
    MUTI_BASE_DATA(DetailDataType.MUTIBASEDATA.getNumber()),
    ENUM(DetailDataType.ENUM.getNumber());

    private final String number;

    MemberType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Matching ignores case; an unknown or null number gives null.
     */
    public static MemberType getDimsionByNumber(String number) {
        // equalsIgnoreCase returns false for null, so a null number gives null. "DIMMEMBER" gives
        // DIM_MEMBER.
        for (MemberType type : values()) {
            if (type.number.equalsIgnoreCase(number)) {
                return type;
            }
        }
        return null;
    }
}

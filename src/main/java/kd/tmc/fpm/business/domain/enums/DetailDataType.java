package kd.tmc.fpm.business.domain.enums;

/**
 * 明细字段数据类型, stored in the datatype field of a detail plan field; the numbers are those of
 * MemberType for the same kinds.
 */
public enum DetailDataType implements ITypeEnum {

    /**
     * MemberType borrows these strings for its detail kinds, so changing one also changes a member
     * type number.
     */
    TEXT("text"),
    AMOUNT("amount"),
    DATE("date"),
    BASEDATA("basedata"),
    MUTIBASEDATA("mutibasedata"),
    ENUM("enum");

    private final String number;

    DetailDataType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}

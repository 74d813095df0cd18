package kd.tmc.fpm.business.domain.enums;

/**
 * 收支属性 of an inout collect bill, stored in its businesstype.
 * The module refers to no constant by name; values are only read and written by number.
 */
public enum BusinessType implements ITypeEnum {
    ;

    /**
     * With no constants, this is never set, and ITypeEnum.getByNumber always returns null for this
     * type.
     */
    private String number;

    @Override
    public String getNumber() {
        return number;
    }
}

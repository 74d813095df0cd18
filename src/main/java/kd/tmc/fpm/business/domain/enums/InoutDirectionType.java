package kd.tmc.fpm.business.domain.enums;

/**
 * 收支方向 of an inout collect bill, stored in its inoutdirection.
 * The module refers to no constant by name; values are only read and written by number.
 */
public enum InoutDirectionType implements ITypeEnum {
    ;

    /**
     * With no constants, this is never set. Lookups by number for this type always give null.
     */
    private String number;

    @Override
    public String getNumber() {
        return number;
    }
}

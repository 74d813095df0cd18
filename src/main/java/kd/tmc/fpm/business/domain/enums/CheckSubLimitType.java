package kd.tmc.fpm.business.domain.enums;

/**
 * 是否校验下级额度, stored in the sum_ischecksublimit of a summary param config entry.
 * The module refers to no constant by name; values are only read and written by number.
 */
public enum CheckSubLimitType implements ITypeEnum {
    ;

    private String number;

    @Override
    public String getNumber() {
        return number;
    }
}

package kd.tmc.fpm.business.domain.enums;

/**
 * 是否校验下级额度, stored in the sum_ischecksublimit of a summary param config entry.
 */
public enum CheckSubLimitType implements ITypeEnum {

    //不校验
    UNCHECK("0"),

    //校验
    CHECK("1");

    /**
     * Stored as the text "0" or "1", not as a boolean or a number.
     */
    private final String number;

    CheckSubLimitType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}

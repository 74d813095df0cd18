package kd.tmc.fpm.business.domain.enums;

/**
 * 参照列位置, stored in the consultseat of a template report type: before or after the current period.
 */
public enum TemplateConsultSeatType implements ITypeEnum {

    /**
     * Only two positions. Any other consultseat reads back as null.
     */
    BEFORE("before"),
    AFTER("after");

    private final String number;

    TemplateConsultSeatType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}

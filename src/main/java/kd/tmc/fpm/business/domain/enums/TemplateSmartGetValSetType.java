package kd.tmc.fpm.business.domain.enums;

/**
 * 智能取值设置, stored in the smartgetvalset of a template.
 */
public enum TemplateSmartGetValSetType implements ITypeEnum {

    /**
     * Each constant's number is the value stored in a template's smartgetvalset. Changing the
     * string stops stored settings from matching their constant.
     */
    REFERENCEVAL("referenceval"),
    FILLPLANAMT("fillplanamt");

    private final String number;

    TemplateSmartGetValSetType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * The setting stored under the given number; null when the number is null or unknown.
     */
    public static TemplateSmartGetValSetType getByNumber(String number) {
        // The match is by the stored number, not by the constant name.
        return ITypeEnum.getByNumber(number, TemplateSmartGetValSetType.class);
    }
}

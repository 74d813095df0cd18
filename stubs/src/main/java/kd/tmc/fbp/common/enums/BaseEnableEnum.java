// Replacement of the maker's framework.
package kd.tmc.fbp.common.enums;

/**
 * The values of a base data's enable field.
 */
public enum BaseEnableEnum {
    ENABLE("1"),
    DISABLE("0");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

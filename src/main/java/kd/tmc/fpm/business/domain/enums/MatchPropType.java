package kd.tmc.fpm.business.domain.enums;

/**
 * 匹配属性: which property of a base data a business value is matched against. The number,
 * lower-cased, is the property's field, as is prop.
 */
public enum MatchPropType implements ITypeEnum {

    NAME("NAME", "name"),
    NUMBER("NUMBER", "number");

    private final String number;

    private final String prop;

    /**
     * The prop is the number in lower case: NAME gives "name" and NUMBER gives "number".
     */
    MatchPropType(String number, String prop) {
        this.number = number;
        this.prop = prop;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public String getProp() {
        return prop;
    }
}

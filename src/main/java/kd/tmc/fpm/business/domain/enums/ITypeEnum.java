package kd.tmc.fpm.business.domain.enums;

/**
 * An enum whose constants are stored by a number.
 */
public interface ITypeEnum {

    String getNumber();

    /**
     * Finds the constant of the given enum whose number equals the stored one; null when the number
     * is null or matches none.
     */
    static <T extends Enum<T> & ITypeEnum> T getByNumber(String number, Class<T> enumClass) {
        // Null is handled first because number.equals would throw on it.
        if (number == null) {
            return null;
        }
        for (T constant : enumClass.getEnumConstants()) {
            // The match is case-sensitive, unlike MemberType.getDimsionByNumber, and the first
            // constant with that number wins.
            if (number.equals(constant.getNumber())) {
                return constant;
            }
        }
        return null;
    }
}

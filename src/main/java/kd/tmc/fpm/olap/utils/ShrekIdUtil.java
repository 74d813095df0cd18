package kd.tmc.fpm.olap.utils;

/**
 * Member keys of the cube: a member's number without blanks, qualified by its id where numbers
 * can repeat (e.g. currencies).
 */
public final class ShrekIdUtil {

    private ShrekIdUtil() {
    }

    /**
     * Only the space character is removed; a null number throws.
     */
    public static String getDefaultMemberNumber(String number) {
        return number.replace(" ", "");
    }

    /**
     * E.g. id "7" and number "US D" give "USD_7".
     */
    public static String getSpecialMemberNumber(String id, String number) {
        return getDefaultMemberNumber(number) + "_" + id;
    }
}

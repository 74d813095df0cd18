package kd.tmc.fpm.spread.widget;

/**
 * How a header cell of a report template is displayed: a normal header, a header whose column
 * must be filled in, or a number column.
 */
public enum DisplayTypeEnum {
    NORMAR,
    MUSTRECORD,
    NUMBER;

    /**
     * @param index the ordinal
     * @return the display type at that ordinal, or null when out of range
     */
    public static DisplayTypeEnum getDisplayType(int index) {
        // Looks up by ordinal, so reordering or inserting constants changes what stored indexes
        // mean.
        DisplayTypeEnum[] values = values();
        return index >= 0 && index < values.length ? values[index] : null;
    }
}

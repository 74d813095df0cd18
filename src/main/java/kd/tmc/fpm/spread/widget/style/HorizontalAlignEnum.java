package kd.tmc.fpm.spread.widget.style;

/**
 * Horizontal alignment of a cell; the value is what the sheet control and the style info keep.
 */
public enum HorizontalAlignEnum {
    LEFT(0),
    Center(1),
    RIGHT(2);

    private final int value;

    HorizontalAlignEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @param index the ordinal
     * @return the alignment at that ordinal, or null when out of range
     */
    public static HorizontalAlignEnum getHorizontalAlign(int index) {
        // Looks up by ordinal, not by value; the two agree only while the constants keep the order
        // 0, 1, 2.
        HorizontalAlignEnum[] values = values();
        return index >= 0 && index < values.length ? values[index] : null;
    }
}

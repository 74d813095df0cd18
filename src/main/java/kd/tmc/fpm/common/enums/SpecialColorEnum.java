package kd.tmc.fpm.common.enums;

/**
 * 单元格特殊底色. The ordinal is kept in a cell's style bits.
 */
public enum SpecialColorEnum {

    //已核定额度
    APPROVED_COLOR("#EAF9FF"),

    //合计列
    TOTAL_COLUMN_COLOR("#F5F5F5"),

    //净流入合计列
    NET_IN_FLOW_TOTAL_COLUMN_COLOR("#FFF4E5");

    private final String color;

    SpecialColorEnum(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    /**
     * The color at the given ordinal.
     */
    public static SpecialColorEnum getSpecialColor(int ordinal) {
        // The stored ordinal must stay in range, or this throws; reordering or inserting constants
        // changes the color that saved style bits mean.
        return values()[ordinal];
    }
}

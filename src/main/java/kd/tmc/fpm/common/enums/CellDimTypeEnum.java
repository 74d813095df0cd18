package kd.tmc.fpm.common.enums;

/**
 * 单元格所在区域: column dimensions, row dimensions, data or the extra area. The ordinal is kept in
 * a cell's style bits.
 */
public enum CellDimTypeEnum {

    COLDIMS,
    ROWDIMS,
    DATADIMS,
    EXTDIMS;

    /**
     * The area at the given ordinal.
     */
    public static CellDimTypeEnum getCellDimType(int ordinal) {
        // The constant order is the stored number, so new areas go at the end; an out-of-range
        // ordinal throws.
        return values()[ordinal];
    }
}

/*
 * Holds one pending cell update: the template row and column, the new value, and optionally the
 * previous value or a display type. Equality and hash use only row and column, so in a set or map
 * two updates for the same cell count as one, whatever their values.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.math.BigDecimal;
import java.util.Objects;

import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

/**
 * 单元格数据存储对象
 *
 */
public class CellDataUpdateInfo {
    //科目所在列
    private int col;
    // 单元格的值
    private Object val;
    //报表模版行
    private int row;
    // 展现类型
    private DisplayTypeEnum displayType;

    /**
     * This stays null unless it is set by the four-argument Object constructor or by setOldVal.
     */
    private Object oldVal;

    /**
     * This is the only constructor that sets displayType; the other constructors leave it null.
     */
    public CellDataUpdateInfo(int row, int col, Object val, DisplayTypeEnum displayType) {
        this.row = row;
        this.col = col;
        this.val = val;
        this.displayType = displayType;
    }
    public CellDataUpdateInfo(int row, int col, Object val) {
        this.row = row;
        this.col = col;
        this.val = val;
    }

    /**
     * Overload resolution picks the more specific parameter type, so a DisplayTypeEnum fourth
     * argument calls the first constructor and sets displayType, not oldVal.
     */
    public CellDataUpdateInfo(int row, int col, Object val, Object oldVal) {
        this.row = row;
        this.col = col;
        this.val = val;
        this.oldVal = oldVal;
    }

    /**
     * Leaves row and col at 0 and all value fields null until the setters run.
     */
    public CellDataUpdateInfo() {
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public Object getVal() {
        return val;
    }

    public void setVal(Object val) {
        this.val = val;
    }

    public DisplayTypeEnum getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayTypeEnum displayType) {
        this.displayType = displayType;
    }

    public Object getOldVal() {
        return oldVal;
    }

    public void setOldVal(Object oldVal) {
        this.oldVal = oldVal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CellDataUpdateInfo that = (CellDataUpdateInfo) o;
        // Only position is compared: an update at row 3, col 5 with value 10 equals one at row 3,
        // col 5 with value 20.
        return col == that.col &&
                row == that.row;
    }

    @Override
    public int hashCode() {
        return Objects.hash(col, row);
    }

    @Override
    public String toString() {
        // BigDecimal values print through toPlainString, so a value of 1E+3 shows as 1000 instead
        // of in exponent form.
        return "CellDataUpdateInfo{" +
                "col=" + col +
                ", row=" + row +
                ", val=" + (BigDecimal.class.isInstance(val) ? ((BigDecimal) val).toPlainString() : val) +
                ", oldVal=" + (BigDecimal.class.isInstance(oldVal) ? ((BigDecimal) oldVal).toPlainString() : oldVal) +
                ", displayType=" + displayType +
                '}';
    }
}

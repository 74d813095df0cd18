/*
 * Holds the mutable state of one sheet cell that the command invoker reads. Position and spans
 * feed span and position commands, value and display value feed value updates, the widget value
 * feeds list-picking commands, and style and lock feed style commands. The remaining fields are
 * plain state with getters and setters. The class is Serializable, so it can be kept inside the
 * serializable Sheet.
 */
package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;

import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * One cell of a sheet: its place and span, its value (the kept value, the shown value and the
 * value just entered), its type and style, its formula, the report data it stands for and whether
 * it sums others.
 */
public class Cell implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;
    private int col;
    /**
     * Spans start at 1, so a cell covers only itself until set. setCellSpan sends them as rs and
     * cs; for example, rowSpan 2 and colSpan 3 merge a 2-by-3 block from (row, col).
     */
    private int rowSpan = 1;
    private int colSpan = 1;
    private Object value;
    /**
     * When not null, updateCellValue2 sends this instead of value, so a cell holding 1200 with
     * display value "1,200.00" shows the latter.
     */
    private Object displayValue;
    private Object newValue;
    /**
     * Sent as the widget parameter by setFListCells for list-picking cells.
     */
    private Object widgetValue;
    private CellTypeEnum cellType;
    private CellDimTypeEnum cellDimType;
    /**
     * setCellStyle reads this without a null check, so any cell passed there needs a style set
     * first.
     */
    private CellStyleInfo styleInfo;
    private String cellStyleMark;
    private String formula;
    private Object dataId;
    /**
     * This flag, not the style's own l, is what setCellStyle sends as the cell's lock.
     */
    private boolean lock;
    private int level;
    private boolean dirty;
    private boolean initDirty;
    private boolean summary;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    /**
     * Sets both indexes at once. FormulaCell copies row and col when it is built, so moving a cell
     * afterwards does not move a formula cell already made from it.
     */
    public void setRowAndCol(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(Object displayValue) {
        this.displayValue = displayValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    public Object getWidgetValue() {
        return widgetValue;
    }

    public void setWidgetValue(Object widgetValue) {
        this.widgetValue = widgetValue;
    }

    public CellTypeEnum getCellType() {
        return cellType;
    }

    public void setCellType(CellTypeEnum cellType) {
        this.cellType = cellType;
    }

    public CellDimTypeEnum getCellDimType() {
        return cellDimType;
    }

    public void setCellDimType(CellDimTypeEnum cellDimType) {
        this.cellDimType = cellDimType;
    }

    public CellStyleInfo getStyleInfo() {
        return styleInfo;
    }

    public void setStyleInfo(CellStyleInfo styleInfo) {
        this.styleInfo = styleInfo;
    }

    public String getCellStyleMark() {
        return cellStyleMark;
    }

    public void setCellStyleMark(String cellStyleMark) {
        this.cellStyleMark = cellStyleMark;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public Object getDataId() {
        return dataId;
    }

    public void setDataId(Object dataId) {
        this.dataId = dataId;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isInitDirty() {
        return initDirty;
    }

    public void setInitDirty(boolean initDirty) {
        this.initDirty = initDirty;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }
}

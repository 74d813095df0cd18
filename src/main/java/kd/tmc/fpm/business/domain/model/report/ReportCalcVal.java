/*
 * Holds one computed cell of a report layout: its grid position and span, the dimension it belongs
 * to, the raw value and the text or formula shown in the spread view. It also carries flags that
 * mark summary, data, remark, virtual, roll, metric and reference cells. The span getters turn
 * row/col plus rowSpan/colSpan into inclusive end indexes, and isCross uses them to test whether a
 * row or a column falls inside the cell on one axis. Identity is the triple dataId, col and row.
 * clone gives a shallow copy whose formula, value-type and list objects are shared with the
 * original.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.common.enums.SpecialColorEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

/**
 * 表样计算结果值信息
 */
public class ReportCalcVal implements Serializable, Cloneable{

    /**
     * Together with col and row, the only state equals and hashCode look at; it may be null, and
     * Objects.equals treats two nulls as matching.
     */
    private Object dataId;

    private Long dimensionId;

    private String dimensionName;

    /**
     * 在KdspreadView上显示的静态值
     */
    private String displayVal;

    /**
     * 用于设置第三方excel公式的公式表达式
     */
    private String excelFormula;

    /**
     * 在KdspreadView上显示的公式
     */
    private Formula formula;

    /**
     * Start column of the cell; with colSpan it gives the inclusive range col to col + colSpan -
     * 1.
     */
    private int col;

    private Object value;

    private int row;

    /**
     * Number of columns the cell covers; a span of 1 makes end equal start, while 0 (the default
     * when never set) makes end one less than start, so isCross finds no column inside it.
     */
    private int colSpan;

    private int rowSpan;

    private int level;

    private int dimLevel;

    private boolean enable;

    private boolean totalSummary;

    private boolean summary;

    /**
     * The explicit false initializer is the same as the field default.
     */
    private boolean totalSummaryOfLittleSummary = false;

    private boolean dataCell;

    private boolean remarkCell;

    private boolean virtualCell;

    private AuxiliaryFieldsUseType useType;

    /**
     * 是否滚存单元格
     */
    private boolean rollCell;

    /**
     * 是否指标值单元格
     */
    private boolean metric;

    /**
     * 是否计算引用单元格
     */
    private boolean referenceCell;

    /**
     * 单元格背景颜色
     * 该属性已经被取消, 由{@link #specialColor} 替换
     */
    @Deprecated
    private String backColor;

    /**
     * Created lazily by getValueType, so it stays null until first read and toString may print
     * null.
     */
    private ReportValueType valueType;

    private DisplayTypeEnum displayType;

    /**
     * 是否已执行记录值改变事件
     */
    private boolean isDirty;

    /**
     * 特色颜色
     */
    private SpecialColorEnum specialColor;

    /**
     * 计算出数据的来源数据Id列表。
     */
    private List<Long> sourceIdList;

    /**
     * 隐藏层级
     */
    private boolean hide;

    public int getStartRow() {
        return row;
    }

    public int getEndRow() {
        // Inclusive end: row 3 with rowSpan 2 covers rows 3 and 4, so this returns 4.
        return row + rowSpan - 1;
    }

    public int getStartCol() {
        return col;
    }

    public int getEndCol() {
        return col + colSpan - 1;
    }

    /**
     * Tests only the axis named by location: for ROW the col argument is ignored, and for COL the
     * row argument is ignored. Bounds are inclusive at both ends. Any other location, null
     * included, falls through to the IllegalArgumentException.
     */
    public boolean isCross(int col, int row, DimLocation location) {
        if (location == DimLocation.ROW) {
            // A cell at row 5 with rowSpan 3 spans rows 5 to 7, so row 7 crosses it and row 8 does
            // not.
            return getStartRow() <= row && getEndRow() >= row;
        } else if (location == DimLocation.COL) {
            return getStartCol() <= col && getEndCol() >= col;
        }
        throw new IllegalArgumentException();
    }

    /**
     * A summary cell that is not the total summary; the separate totalSummaryOfLittleSummary flag
     * is not consulted here.
     */
    public boolean isLittleSummary() {
        return isSummary() && !isTotalSummary();
    }

    public Object getDataId() {
        return dataId;
    }

    public void setDataId(Object dataId) {
        this.dataId = dataId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getDisplayVal() {
        return displayVal;
    }

    public void setDisplayVal(String displayVal) {
        this.displayVal = displayVal;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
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

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public boolean isDataCell() {
        return dataCell;
    }

    public void setDataCell(boolean dataCell) {
        this.dataCell = dataCell;
    }

    public boolean isRemarkCell() {
        return remarkCell;
    }

    public void setRemarkCell(boolean remarkCell) {
        this.remarkCell = remarkCell;
    }

    public boolean isVirtualCell() {
        return virtualCell;
    }

    public void setVirtualCell(boolean virtualCell) {
        this.virtualCell = virtualCell;
    }

    public ReportValueType getValueType() {
        // Lazy default: the first read stores a new ReportValueType, so callers never get null and
        // later changes to the returned object stay on this cell.
        if (Objects.isNull(valueType)) {
            valueType = new ReportValueType();
        }
        return valueType;
    }

    public void setValueType(ReportValueType valueType) {
        this.valueType = valueType;
    }

    public Formula getFormula() {
        return formula;
    }

    public void setFormula(Formula formula) {
        this.formula = formula;
    }

    public DisplayTypeEnum getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayTypeEnum displayType) {
        this.displayType = displayType;
    }

    public boolean isReferenceCell() {
        return referenceCell;
    }

    public void setReferenceCell(boolean referenceCell) {
        this.referenceCell = referenceCell;
    }

    public boolean isRollCell() {
        return rollCell;
    }

    public void setRollCell(boolean rollCell) {
        this.rollCell = rollCell;
    }

    @Override
    public ReportCalcVal clone() {
        ReportCalcVal o = null;
        // The catch cannot trigger because the class implements Cloneable; if it ever did, null
        // would be returned.
        try {
            // Object.clone copies field by field, so formula, valueType, sourceIdList and value
            // are shared with the source; replace them rather than mutate them when the copy must
            // differ.
            o = (ReportCalcVal) super.clone();
        } catch (CloneNotSupportedException ignored) {
        }
        return o;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReportCalcVal that = (ReportCalcVal) o;
        // Only dataId and the start position decide equality; spans, value, display text and flags
        // are ignored, so two cells at the same spot for the same data collapse to one entry in a
        // HashSet or HashMap.
        return col == that.col && row == that.row && Objects.equals(dataId, that.dataId);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, keeping the two consistent; changing col,
        // row or dataId after the cell is put in a hash collection makes the entry unreachable.
        return Objects.hash(dataId, col, row);
    }

    public String getExcelFormula() {
        return excelFormula;
    }

    public void setExcelFormula(String excelFormula) {
        this.excelFormula = excelFormula;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    /**
     * 已经废弃的属性, 由 {@linkplain #getSpecialColor()} 替代
     * @return 颜色色值
     */
    @Deprecated
    public String getBackColor() {
        return backColor;
    }

    /**
     * 已经废弃的属性, 由 {@linkplain #setSpecialColor(SpecialColorEnum)} 替代
     * @param backColor 颜色色值
     */
    @Deprecated
    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public boolean isTotalSummary() {
        return totalSummary;
    }

    public void setTotalSummary(boolean totalSummary) {
        this.totalSummary = totalSummary;
    }

    public AuxiliaryFieldsUseType getUseType() {
        return useType;
    }

    public void setUseType(AuxiliaryFieldsUseType useType) {
        this.useType = useType;
    }

    public boolean isTotalSummaryOfLittleSummary() {
        return totalSummaryOfLittleSummary;
    }

    public void setTotalSummaryOfLittleSummary(boolean totalSummaryOfLittleSummary) {
        this.totalSummaryOfLittleSummary = totalSummaryOfLittleSummary;
    }

    public boolean isDirty() {
        return isDirty;
    }

    public void setDirty(boolean dirty) {
        // The field keeps the is prefix while the accessors drop it, so JavaBeans tools see the
        // property as dirty.
        isDirty = dirty;
    }

    public SpecialColorEnum getSpecialColor() {
        return specialColor;
    }

    public void setSpecialColor(SpecialColorEnum specialColor) {
        this.specialColor = specialColor;
    }

    public int getDimLevel() {
        return dimLevel;
    }

    public void setDimLevel(int dimLevel) {
        this.dimLevel = dimLevel;
    }

    public List<Long> getSourceIdList() {
        // Returns the stored list itself, so changes made by the caller show up here and in any
        // clone that shares it.
        return sourceIdList;
    }

    public void setSourceIdList(List<Long> sourceIdList) {
        this.sourceIdList = sourceIdList;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    @Override
    public String toString() {
        // Prints a subset of the fields; dimLevel, totalSummary, totalSummaryOfLittleSummary,
        // virtualCell, rollCell, metric, referenceCell, isDirty, backColor, specialColor,
        // sourceIdList and hide are left out.
        return "ReportCalcVal{" +
                "dataId=" + dataId +
                ", dimensionId=" + dimensionId +
                ", dimensionName='" + dimensionName + '\'' +
                ", displayVal='" + displayVal + '\'' +
                ", excelFormula='" + excelFormula + '\'' +
                ", formula=" + formula +
                ", col=" + col +
                ", value=" + value +
                ", row=" + row +
                ", colSpan=" + colSpan +
                ", rowSpan=" + rowSpan +
                ", level=" + level +
                ", enable=" + enable +
                ", summary=" + summary +
                ", dataCell=" + dataCell +
                ", remarkCell=" + remarkCell +
                ", valueType=" + valueType +
                ", displayType=" + displayType +
                ", useType=" + useType +
                '}';
    }
}

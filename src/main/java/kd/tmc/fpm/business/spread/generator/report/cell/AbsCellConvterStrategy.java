package kd.tmc.fpm.business.spread.generator.report.cell;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleConvert;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleInfo;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * Turns one computed report value into a sheet cell: place, span, values, formula, style mark and
 * style; a strategy per cell type adds the type's own features.
 */
public abstract class AbsCellConvterStrategy {

    private final ReportCalcVal calcVal;

    private final CellDimTypeEnum cellDimType;

    public AbsCellConvterStrategy(ReportCalcVal calcVal, CellDimTypeEnum cellDimType) {
        this.calcVal = calcVal;
        this.cellDimType = cellDimType;
    }

    public Cell convter() {
        Cell cell = new Cell();
        cell.setRowAndCol(calcVal.getRow(), calcVal.getCol());
        cell.setRowSpan(calcVal.getRowSpan());
        cell.setColSpan(calcVal.getColSpan());
        cell.setCellDimType(cellDimType);
        cell.setDataId(calcVal.getDataId());
        cell.setFormula(calcVal.getExcelFormula());
        cell.setValue(calcVal.getValue());
        // 显示值优先取计算值的显示值
        Object shown = calcVal.getDisplayVal() != null ? calcVal.getDisplayVal() : calcVal.getValue();
        cell.setDisplayValue(dealValue(shown));

        AuxiliaryCellStyleInfo auxiliaryCellStyle = new AuxiliaryCellStyleConvert().toAuxiliaryCellStyle(calcVal, cellDimType);
        cell.setCellStyleMark(auxiliaryCellStyle.toBitSetMark());
        cell.setLock(auxiliaryCellStyle.isLock());
        cell.setLevel(auxiliaryCellStyle.getLevel());

        setFeatureVal(cell, calcVal);
        CellStyleInfo cellStyle = auxiliaryCellStyle.generateStyle();
        setCellStyle(cell, cellStyle, cellDimType);
        cell.setStyleInfo(cellStyle);
        return cell;
    }

    /**
     * Sets the cell type and what the type needs (e.g. the base data a lookup cell picks from).
     */
    protected abstract void setFeatureVal(Cell cell, ReportCalcVal calcVal);

    /**
     * @return the value as the cell shows it
     */
    protected Object dealValue(Object value) {
        return value;
    }

    /**
     * Adjusts the style drawn from the style mark; header cells are locked.
     */
    protected void setCellStyle(Cell cell, CellStyleInfo cellStyle, CellDimTypeEnum cellDimType) {
        if (cellDimType == CellDimTypeEnum.COLDIMS || cellDimType == CellDimTypeEnum.ROWDIMS) {
            cell.setLock(true);
            cellStyle.setL(true);
        }
    }
}

package kd.tmc.fpm.business.spread.generator.report.cell;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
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
        cell.setSummary(calcVal.isSummary());
        // An excel formula already set wins over the one built from the Formula model.
        cell.setFormula(calcVal.getExcelFormula() != null ? calcVal.getExcelFormula() : toExcelFormula(calcVal.getFormula()));
        cell.setValue(calcVal.getValue());
        // The shown value is the computed display value when there is one
        Object shown = calcVal.getDisplayVal() != null ? calcVal.getDisplayVal() : calcVal.getValue();
        // Only the display value goes through dealValue, while the raw value above is kept as is.
        cell.setDisplayValue(dealValue(shown));

        // The style mark, lock and level all come from this one auxiliary style.
        AuxiliaryCellStyleInfo auxiliaryCellStyle = new AuxiliaryCellStyleConvert().toAuxiliaryCellStyle(calcVal, cellDimType);
        cell.setCellStyleMark(auxiliaryCellStyle.toBitSetMark());
        cell.setLock(auxiliaryCellStyle.isLock());
        cell.setLevel(auxiliaryCellStyle.getLevel());

        setFeatureVal(cell, calcVal);
        CellStyleInfo cellStyle = auxiliaryCellStyle.generateStyle();
        // Runs after the lock is taken from the style, so header cells always end locked.
        setCellStyle(cell, cellStyle, cellDimType);
        // The style is set on the cell only after setCellStyle has adjusted it.
        cell.setStyleInfo(cellStyle);
        return cell;
    }

    /**
     * @return the formula as the sheet writes it, e.g. "=B3+C3", or null without a formula
     */
    private static String toExcelFormula(Formula formula) {
        // A null formula, a null operator list and an empty one all give no formula.
        if (formula == null || formula.getOperator() == null || formula.getOperator().isEmpty()) {
            return null;
        }
        StringBuilder excelFormula = new StringBuilder("=");
        for (IFormulaOperator operator : formula.getOperator()) {
            if (operator instanceof FormulaOperationVal) {
                FormulaOperationVal operand = (FormulaOperationVal) operator;
                // Constants go in by value and other operands by name, e.g. operands B3 and C3
                // with a plus symbol give "=B3+C3".
                excelFormula.append(operand.getValType() == FormulaOperationValType.CONSTANT ? operand.getValue() : operand.getName());
            } else if (operator instanceof FormulaOperatorSymbol) {
                // Operators of any other kind add nothing.
                excelFormula.append(((FormulaOperatorSymbol) operator).getOpSymbol().getSymbol());
            }
        }
        return excelFormula.toString();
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
        // Column and row header cells are locked, while data cells keep the lock from the style
        // mark.
        if (cellDimType == CellDimTypeEnum.COLDIMS || cellDimType == CellDimTypeEnum.ROWDIMS) {
            cell.setLock(true);
            cellStyle.setL(true);
        }
    }
}

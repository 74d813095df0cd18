/*
 * Sets the sheet cell type from the report cell type. For the three picker types it also sets the
 * widget value, read from the value's type, and amount values are normalized for display.
 */
package kd.tmc.fpm.business.spread.generator.report.cell.strategy;

import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.generator.report.cell.AbsCellConvterStrategy;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Converter of text, amount, date, base data, multi base data and enum cells.
 */
public class DefaultCellConvterStrategy extends AbsCellConvterStrategy {

    private final ReportCellType reportCellType;

    public DefaultCellConvterStrategy(ReportCellType reportCellType, ReportCalcVal calcVal, CellDimTypeEnum cellDimType) {
        super(calcVal, cellDimType);
        this.reportCellType = reportCellType;
    }

    @Override
    protected void setFeatureVal(Cell cell, ReportCalcVal calcVal) {
        // Types without a case, text among them, become TEXT cells.
        switch (reportCellType) {
            case AMOUNT:
                cell.setCellType(CellTypeEnum.AMOUNT);
                break;
            case DATE:
                cell.setCellType(CellTypeEnum.DATE);
                break;
            case BASE_DATA:
                cell.setCellType(CellTypeEnum.F7WIDGET);
                // Base data, multi base data and enum cells all take the widget value from
                // calcVal.getValueType(), so those values need a value type set.
                cell.setWidgetValue(calcVal.getValueType().getValue());
                break;
            case MUTI_BASE_DATA:
                cell.setCellType(CellTypeEnum.MUTITYPEWIDGET);
                cell.setWidgetValue(calcVal.getValueType().getValue());
                break;
            case ENUM:
                cell.setCellType(CellTypeEnum.DOWNBOXWIDGET);
                cell.setWidgetValue(calcVal.getValueType().getValue());
                break;
            default:
                cell.setCellType(CellTypeEnum.TEXT);
                break;
        }
    }

    /**
     * Amounts lose their trailing zeros.
     */
    @Override
    protected Object dealValue(Object value) {
        // Only non-blank amount values change; null, blank and other types pass through as they
        // are. Text that is not a number throws NumberFormatException here.
        if (reportCellType == ReportCellType.AMOUNT && value != null && !value.toString().trim().isEmpty()) {
            BigDecimal stripped = new BigDecimal(value.toString().trim()).stripTrailingZeros();
            // stripTrailingZeros can give a negative scale: 1200.00 becomes 1.2E+3 with scale -2,
            // and setScale(0) turns it back into 1200. A value like 12.5000 stays 12.5.
            return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
        }
        return value;
    }
}

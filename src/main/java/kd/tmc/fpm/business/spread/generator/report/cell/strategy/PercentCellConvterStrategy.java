/*
 * Turns a report calculation value into a percentage cell for the spreadsheet widget.
 * setFeatureVal marks the cell as a percent cell and, when the display value parses to a number
 * above 1, puts a red font colour into the cell's own style info. setCellStyle builds right
 * alignment and a two-decimal percent format, and copies that colour when the cell holds style
 * info. dealValue strips trailing zeros from the raw value and turns null or blank input into an
 * empty string.
 */
package kd.tmc.fpm.business.spread.generator.report.cell.strategy;

import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.generator.report.cell.AbsCellConvterStrategy;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;
import kd.tmc.fpm.spread.widget.style.HorizontalAlignEnum;

/**
 * 百分比单元格 策略类
 */
public class PercentCellConvterStrategy extends AbsCellConvterStrategy {

    public PercentCellConvterStrategy(ReportCalcVal calcVal, CellDimTypeEnum cellDimType) {
        super(calcVal, cellDimType);
    }

    /**
     * 设置百分比单元格类型，大于100%时显示为红色
     */
    @Override
    protected void setFeatureVal(Cell cell, ReportCalcVal calcVal) {
        cell.setCellType(CellTypeEnum.PERCENT);
        cell.setWidgetValue(null);

        //硬编码，如果大于100%，显示为红色。
        String value = calcVal.getDisplayVal();
        // The value is read as a fraction, so "1.25" (shown as 125%) turns red while "1" does not;
        // text that is neither blank nor numeric makes new BigDecimal throw NumberFormatException.
        if (value != null && !value.trim().isEmpty() && BigDecimal.ONE.compareTo(new BigDecimal(value)) < 0) {
            CellStyleInfo tStyleInfo = cell.getStyleInfo();
            if (tStyleInfo == null)
                tStyleInfo = new CellStyleInfo();
            tStyleInfo.setFrc("#FF0000");
            cell.setStyleInfo(tStyleInfo);
        }
    }


    /**
     * 移除尾部0
     */
    @Override
    protected Object dealValue(Object value) {
        //去除尾部0
        if (value == null || value.toString().trim().isEmpty())
            value = "";
        else {
            BigDecimal stripped = new BigDecimal(value.toString()).stripTrailingZeros();
            // A negative scale appears when stripping leaves exponent form: "100" strips to 1E+2
            // with scale -2 and setScale(0) turns it back into 100, while "0.5000" becomes 0.5.
            value = stripped.scale() < 0 ? stripped.setScale(0) : stripped;
        }

        return value;
    }

    @Override
    protected void setCellStyle(Cell cell, CellStyleInfo cellStyle, CellDimTypeEnum cellDimType) {
        super.setCellStyle(cell, cellStyle, cellDimType);
        cellStyle.setHa(HorizontalAlignEnum.RIGHT);
        cellStyle.setFm("#,##0.00%");

        //硬编码，如果大于100%，显示为红色。
        CellStyleInfo tStyleInfo = cell.getStyleInfo();
        // The colour is copied only if the cell already holds style info, such as the one
        // setFeatureVal creates for values above 100%.
        if (tStyleInfo != null)
            cellStyle.setFrc(tStyleInfo.getFrc());
    }
}

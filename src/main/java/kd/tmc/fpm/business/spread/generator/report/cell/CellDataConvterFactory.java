/*
 * Only the percent type gets its own converter. Every other type goes to the default converter,
 * which sets the cell type by a switch.
 */
package kd.tmc.fpm.business.spread.generator.report.cell;

import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.generator.report.cell.strategy.DefaultCellConvterStrategy;
import kd.tmc.fpm.business.spread.generator.report.cell.strategy.PercentCellConvterStrategy;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;

/**
 * Picks the cell converter for a report cell type.
 */
public class CellDataConvterFactory {

    /**
     * No instances; the factory is used through its static method.
     */
    private CellDataConvterFactory() {
    }

    public static AbsCellConvterStrategy createCellConvter(ReportCellType type, ReportCalcVal calcVal, CellDimTypeEnum cellDimType) {
        if (type == ReportCellType.PERCENT) {
            return new PercentCellConvterStrategy(calcVal, cellDimType);
        }
        return new DefaultCellConvterStrategy(type, calcVal, cellDimType);
    }
}

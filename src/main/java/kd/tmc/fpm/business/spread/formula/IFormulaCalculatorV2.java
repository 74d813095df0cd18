package kd.tmc.fpm.business.spread.formula;

import java.math.BigDecimal;

import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;

/**
 * Works out a formula's value from the cached cells or from a report's computed model.
 */
public interface IFormulaCalculatorV2 {

    /**
     * Operand positions are read from the cached cells.
     */
    BigDecimal calculate(Formula formula, CellDataSource cellMetaDataSource);

    /**
     * Operand positions are read from the computed values of the report model.
     */
    BigDecimal calculate(Formula formula, ReportCalcModel reportCalcModel);
}

package kd.tmc.fpm.business.spread.formula;

import java.math.BigDecimal;
import java.util.function.Function;

/**
 * Works out a formula's value, reading each cell position's value through the function given.
 */
public interface IFormulaCalculator {

    /**
     * The function is given a position such as "B3" and may return null when there is no value.
     */
    BigDecimal calculate(Formula formula, Function<String, Object> positionValue);
}

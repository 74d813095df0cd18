package kd.tmc.fpm.business.spread.formula;

import java.io.Serializable;

/**
 * An element of a formula's operator chain: an operand or an operator symbol.
 */
public interface IFormulaOperator extends Serializable {
}

/*
 * Wraps one FormulaSymbolEnum as an element of a formula's operator chain, next to the operands
 * that also implement IFormulaOperator.
 */
package kd.tmc.fpm.business.spread.formula;

import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;

/**
 * An operator symbol of a formula (+, -, *, /, brackets).
 */
public class FormulaOperatorSymbol implements IFormulaOperator {

    private static final long serialVersionUID = 1L;

    private FormulaSymbolEnum opSymbol;

    /**
     * Leaves the symbol null until setOpSymbol is called.
     */
    public FormulaOperatorSymbol() {
    }

    public FormulaOperatorSymbol(FormulaSymbolEnum opSymbol) {
        this.opSymbol = opSymbol;
    }

    public FormulaSymbolEnum getOpSymbol() {
        return opSymbol;
    }

    public void setOpSymbol(FormulaSymbolEnum opSymbol) {
        this.opSymbol = opSymbol;
    }
}

package kd.tmc.fpm.business.spread.formula;

import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;

/**
 * An operand of a formula: a cell position (its name, e.g. "B3") or a constant (its value).
 */
public class FormulaOperationVal implements IFormulaOperator {

    private static final long serialVersionUID = 1L;

    /**
     * Which of name or value is read depends on valType; the other field may stay null.
     */
    private String name;

    private String value;

    /**
     * New operands are positions unless set to CONSTANT.
     */
    private FormulaOperationValType valType = FormulaOperationValType.POSITION;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public FormulaOperationValType getValType() {
        return valType;
    }

    public void setValType(FormulaOperationValType valType) {
        this.valType = valType;
    }
}

package kd.tmc.fpm.business.spread.formula;

/**
 * An operand of a formula that refers to an object (e.g. a dimension tree node) instead of a
 * cell position.
 *
 * @param <T> the type of the object referred to
 */
public class FormulaOperationValUp<T> implements IFormulaOperator {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the referred object itself, not a position string; it must be Serializable for the
     * operator to serialize.
     */
    private T name;

    public T getName() {
        return name;
    }

    public void setName(T name) {
        this.name = name;
    }
}

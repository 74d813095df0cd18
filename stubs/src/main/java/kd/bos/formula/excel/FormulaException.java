// Stand-in for the host platform.
package kd.bos.formula.excel;

/**
 * A formula that cannot be parsed or evaluated.
 */
public class FormulaException extends RuntimeException {

    public FormulaException(String message) {
        super(message);
    }
}

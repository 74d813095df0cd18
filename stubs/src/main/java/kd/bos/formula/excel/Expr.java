// Stand-in for the host platform.
package kd.bos.formula.excel;

import java.util.List;
import java.util.Map;

/**
 * A parsed formula: a value, a variable, or an operator over its operands.
 */
public abstract class Expr {

    public abstract Object eval(Map<String, Object> variables);

    /**
     * The operands of this node.
     */
    protected abstract List<Expr> operands();

    /**
     * Adds the names of the variables the formula reads, in order of appearance.
     */
    public void collectVariables(List<String> names) {
        for (Expr operand : operands()) {
            operand.collectVariables(names);
        }
    }
}

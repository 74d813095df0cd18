// Replacement of the maker's framework.
package kd.tmc.fbp.common.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.tmc.fbp.common.builder.mode.IVariableMode;

/**
 * Evaluates a formula over the fields of a bill, for example
 * {@code billstatus = 'C' and amount > 100}; the variables are field paths of the bill.
 *
 * @param <T> the type of the formula's value
 */
public class FormulaGetHandle<T> {

    private final Expr expr;

    public FormulaGetHandle(ISingleTaskContext context, String formula, boolean strict) {
        this.expr = FormulaEngine.parseFormula(formula);
    }

    public List<IVariableMode> getVars() {
        List<String> names = new ArrayList<>();
        expr.collectVariables(names);
        return names.stream().map(name -> (IVariableMode) () -> name).collect(Collectors.toList());
    }

    /**
     * The formula's value on the bill; each variable is the bill's value at that path, a
     * referenced data entity standing for its primary key.
     */
    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject bill, Object extra) {
        Map<String, Object> variables = new HashMap<>();
        for (IVariableMode var : getVars()) {
            Object value = bill.get(var.getVar());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            variables.put(var.getVar(), value);
        }
        return (T) FormulaEngine.execExcelFormula(expr, variables);
    }
}

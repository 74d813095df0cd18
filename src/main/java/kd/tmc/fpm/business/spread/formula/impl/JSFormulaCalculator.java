/*
 * Evaluates a formula's operator list to a BigDecimal through the platform formula engine.
 * Operands are renamed x0, x1, … in list order and their values go into a variable map, while
 * symbols are appended as text; the resulting expression is then parsed and run against that map.
 * For operators [A1, +, 2] the script is "x0+x1", with x0 the value read for A1 and x1 the
 * constant 2.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaCalculator;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
import kd.tmc.fpm.business.utils.MetricValueUtils;

/**
 * Each operand becomes a variable of the expression, a cell position taking the
 * value read for it (none counts as zero).
 */
public class JSFormulaCalculator implements IFormulaCalculator {

    @Override
    public BigDecimal calculate(Formula formula, Function<String, Object> positionValue) {
        StringBuilder sb = new StringBuilder();
        Map<String, Object> variableMap = new HashMap<>(formula.getOperator().size());
        int idx = 0;
        for (IFormulaOperator operator : formula.getOperator()) {
            if (operator instanceof FormulaOperationVal) {
                String symbol = "x" + idx++;
                sb.append(symbol);
                FormulaOperationVal operand = (FormulaOperationVal) operator;
                // An operand of any other value type stays zero; a position's cell text that is
                // not a number makes the BigDecimal constructor throw to the caller.
                BigDecimal value = BigDecimal.ZERO;
                if (operand.getValType() == FormulaOperationValType.POSITION) {
                    Object cellValue = positionValue.apply(operand.getName());
                    if (EmptyUtil.isNoEmpty(cellValue)) {
                        value = new BigDecimal(cellValue.toString());
                    }
                } else if (operand.getValType() == FormulaOperationValType.CONSTANT) {
                    value = new BigDecimal(operand.getValue());
                }
                variableMap.put(symbol, value);
            } else if (operator instanceof FormulaOperatorSymbol) {
                sb.append(((FormulaOperatorSymbol) operator).getOpSymbol().getSymbol());
            }
        }
        // Spaces are stripped; a list with no operands or symbols yields an empty script and the
        // result zero.
        String script = sb.toString().replace(" ", "");
        if (EmptyUtil.isEmpty(script)) {
            return BigDecimal.ZERO;
        }
        // Parsing sits outside the try, so anything parseFormula throws reaches the caller; only
        // execution errors become zero.
        Expr expr = FormulaEngine.parseFormula(MetricValueUtils.handleNum(script));
        try {
            return new BigDecimal(FormulaEngine.execExcelFormula(expr, variableMap).toString());
        } catch (ArithmeticException | FormulaException e) {
            // A division by zero or a formula error gives zero
            return BigDecimal.ZERO;
        }
    }
}

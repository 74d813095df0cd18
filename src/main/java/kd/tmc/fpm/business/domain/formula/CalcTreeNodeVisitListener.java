/*
 * Recomputes the amounts of formula-driven tree nodes as a DAG of nodes is walked. For each
 * visited node that has a formula and data, visit rewrites nine amount fields on the node's first
 * ReportData by evaluating the formula once per field through calculate, then records the node in
 * reCalcValSet. calculate turns the formula's operator deque into a script over variables x0, x1
 * and so on, binds each variable to the unit-converted sum of the referenced node's data, and runs
 * it through FormulaEngine. Operand values are read as they stand at visit time, so a formula sees
 * an operand's recomputed values only if that operand was visited earlier.
 */
package kd.tmc.fpm.business.domain.formula;

import java.math.BigDecimal;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationValUp;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 动态公式计算回调
 */
public class CalcTreeNodeVisitListener implements DAGNodeVisitListener<TreeNode> {

    /**
     * Gathers every node whose amounts were rewritten. Nothing here clears it, so a listener
     * reused across walks keeps nodes from earlier walks.
     */
    private Set<TreeNode> reCalcValSet = new HashSet<TreeNode>();

    /**
     * Maps each node to its defining formula. visit reads it unconditionally, so a listener that
     * will visit nodes must be built with the map-taking constructor.
     */
    private Map<TreeNode, Formula> formulaMap;

    public CalcTreeNodeVisitListener() {
    }

    public CalcTreeNodeVisitListener(Map<TreeNode, Formula> formulaMap) {
        this.formulaMap = formulaMap;
    }

    @Override
    public void visit(DAGNode<TreeNode> node) {
        TreeNode treeNode = node.getVal();
        Formula formula = formulaMap.get(treeNode);
        List<Object> dataList = treeNode.getDataList();
        // Nodes without a formula or without data are left untouched and are not recorded as
        // recalculated.
        if (formula != null && CollectionUtils.isNotEmpty(dataList)) {
            // Only the first data entry receives results; any further entries of the same node
            // keep their old amounts.
            ReportData reportData = ((ReportData)dataList.get(0));
            // 未设置金额单位时按元计算
            AmountUnit amountUnit = reportData.getAmountUnit();
            if (Objects.isNull(amountUnit)) {
                amountUnit = AmountUnit.ONE;
            }
            // Each field rebuilds and re-parses the same expression with that field's values, so
            // the nine amounts are computed independently and one failing field does not affect
            // the others.
            reportData.setPlanAmt(calculate(formula, ReportData::getPlanAmt, amountUnit));
            reportData.setLockAmt(calculate(formula, ReportData::getLockAmt, amountUnit));
            reportData.setActAmt(calculate(formula, ReportData::getActAmt, amountUnit));
            reportData.setOriginalPlanAmt(calculate(formula, ReportData::getOriginalPlanAmt, amountUnit));
            reportData.setReportPlanAmt(calculate(formula, ReportData::getReportPlanAmt, amountUnit));
            reportData.setOffsetAmt(calculate(formula, ReportData::getOffsetAmt, amountUnit));
            reportData.setHoldLockAmt(calculate(formula, ReportData::getHoldLockAmt, amountUnit));
            reportData.setHoldActAmt(calculate(formula, ReportData::getHoldActAmt, amountUnit));
            reportData.setPlanReferenceAmt(calculate(formula, ReportData::getPlanReferenceAmt, amountUnit));
            reCalcValSet.add(treeNode);

        }

    }


    /**
     * Evaluates the formula for one amount field, expressing every operand in targetUnit so the
     * sum and the result share the node's unit.
     */
    private BigDecimal calculate(Formula formula, Function<ReportData, BigDecimal> amtFunction, AmountUnit targetUnit) {
        StringBuilder sb = new StringBuilder();
        Deque<IFormulaOperator> rightOperators = formula.getOperator();
        int idx = 0;
        // Binds each generated variable name to its aggregated operand amount for the engine.
        HashMap<String, Object> variableMap = new HashMap<>(rightOperators.size());
        for (IFormulaOperator rightOperator : rightOperators) {
            if (rightOperator instanceof FormulaOperationValUp) {
                // Value operands get names in order of appearance. For operators [A, +, B] the
                // script becomes "x0+x1", with x0 bound to A's total and x1 to B's.
                String symbol = "x" + (idx++);
                sb.append(symbol);
                @SuppressWarnings("unchecked")
                FormulaOperationValUp<TreeNode> formulaOp = (FormulaOperationValUp<TreeNode>) rightOperator;
                TreeNode treeNode = formulaOp.getName();
                List<Object> dataList = treeNode.getDataList();
                // An operand node with no data still binds its variable, to zero, so the script
                // keeps one bound name per operand.
                if (CollectionUtils.isEmpty(dataList)) {
                    variableMap.put(symbol, BigDecimal.ZERO);
                    continue;
                }
                //region 聚合处理
                BigDecimal amt = dataList.stream()
                        .map(ReportData.class::cast)
                        .map(item ->
                                {
                                    // Each entry's amount is put through getValueIfNull before
                                    // conversion, and entries already in the target unit skip
                                    // conversion. For example, entries of 5 and 3 in the target
                                    // unit give 8.
                                    BigDecimal currentAmt = CommonUtils.getValueIfNull(amtFunction.apply(item));
                                    AmountUnitEnum sourceUnitEnum = AmountUnit.convert(item.getAmountUnit());
                                    AmountUnitEnum targetUnitEnum = AmountUnit.convert(targetUnit);
                                    if (sourceUnitEnum == targetUnitEnum) {
                                        return currentAmt;
                                    }
                                    // 转成相同单位计算
                                    return AmountCurrencyRateHelper.convertAmt(currentAmt, sourceUnitEnum, targetUnitEnum);
                                }
                        )
                        .map(CommonUtils::getValueIfNull).reduce(BigDecimal.ZERO, BigDecimal::add);
                //endregion

                variableMap.put(symbol, amt);
            } else if (rightOperator instanceof FormulaOperatorSymbol) {
                FormulaOperatorSymbol formulaOperatorSymbol = (FormulaOperatorSymbol) rightOperator;
                String opSymbol = formulaOperatorSymbol.getOpSymbol().getSymbol();
                sb.append(opSymbol);
            }

        }
        // All spaces are removed so the script contains only symbols and variable names.
        String amtExpressScript = sb.toString().trim().replace(" ", "");
        // 表达式为空返回 默认值0
        if (EmptyUtil.isEmpty(amtExpressScript)) {
            return BigDecimal.ZERO;
        }
        // 如 .12*x 需要将0补充上
        String script = MetricValueUtils.handleNum(amtExpressScript);
        // 解析表达式
        Expr expr = FormulaEngine.parseFormula(script);
        Object result;
        try {
            // 根据变量名取出参数值
            // 执行该表达式
            result = FormulaEngine.execExcelFormula(expr, variableMap);
        }catch (Throwable ex){
            // 除0处理
            if(ex instanceof ArithmeticException){
                result = BigDecimal.ZERO;
                //表达式计算异常，结果置为0
            }else if(ex instanceof FormulaException){
                result = BigDecimal.ZERO;
            }
            else {
                throw new KDBizException(ex.getMessage());
            }
        }

        // Converts through toString, so whatever numeric type the engine returns becomes a
        // BigDecimal with the digits it prints.
        return new BigDecimal(result.toString());
    }






    /**
     * Returns the live set, not a copy, so changes by the caller show up in later visits.
     */
    public Set<TreeNode> getReCalcValSet() {
        return reCalcValSet;
    }

    public void setReCalcValSet(Set<TreeNode> reCalcValSet) {
        this.reCalcValSet = reCalcValSet;
    }

}

/*
 * Recalculates report data amounts from formulas as a graph traversal calls visit once per node,
 * where each node's value is a report data id. For every visited id that has both a formula and a
 * report item, calculate turns the formula's operator sequence into an Excel-style expression over
 * placeholder variables. It fills those variables with the matching amount of each referenced
 * item, converted to the visited item's amount unit, and stores the result back on the item. The
 * metric list read from FpmContext at construction limits which amounts are recomputed. Every
 * changed item is collected for the caller through getReCalcValSet.
 */
package kd.tmc.fpm.business.domain.formula;

import java.math.BigDecimal;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CalculateReportDataValVisitListener implements DAGNodeVisitListener<Long> {

    private static final Log logger = LogFactory.getLog(CalculateReportDataValVisitListener.class);

    /**
     * Report items keyed by id, shared with the caller; calculate reads referenced amounts from
     * here, so an item's result reflects whatever its operands hold when it is visited.
     */
    private Map<Long, ReportData> reportDataMap;

    /**
     * Formula owned by each report item id; an id without an entry is not recalculated.
     */
    private Map<Long, Formula> formulaMap;

    /**
     * Items recalculated so far by this listener; being a set, an item visited more than once is
     * reported once.
     */
    private Set<ReportData> reCalcValSet = new HashSet<>(16);
    /**need calculate metrics**/
    private EnumSet<TemplateMetricType> metricSet;

    private CalculateReportDataValVisitListener() {
    }

    public CalculateReportDataValVisitListener(Map<Long, ReportData> reportDataMap, Map<Long, Formula> formulaMap) {
        this();
        this.reportDataMap = reportDataMap;
        this.formulaMap = formulaMap;
        // Reads "dimMetric" once at construction; when the key is absent the set stays null and
        // visit recomputes all six amounts.
        this.metricSet = Objects.isNull(FpmContext.get().get("dimMetric")) ? null : (EnumSet<TemplateMetricType>) FpmContext.get().get("dimMetric");
    }

    @Override
    public void visit(DAGNode<Long> node) {
        // 遍历公式引擎中并未存储查找数据公式信息，此处不处理;

        Long reportDataId = node.getVal();

        ReportData reportData = reportDataMap.get(reportDataId);
        Formula formula = formulaMap.get(reportDataId);

        // Nodes missing from either map are left untouched and are not added to the result set.
        if (formula == null || reportData == null) {
            return;
        }
        if (!CollectionUtils.isEmpty(metricSet)) {
            AmountUnit amountUnit = reportData.getAmountUnit();
            for (TemplateMetricType templateMetricType : metricSet) {
                // Only the listed metric types recompute an amount and mark the item dirty; any
                // other type falls to default and changes nothing.
                switch (templateMetricType) {
                    case PLANAMT:
                        reportData.setPlanAmt(calculate(formula, ReportData::getPlanAmt, amountUnit));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    case ACTMAT:
                        reportData.setActAmt(calculate(formula, ReportData::getActAmt, amountUnit));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    case LOCKAMT:
                        reportData.setLockAmt(calculate(formula, ReportData::getLockAmt, amountUnit));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    case REPORTPLANAMT:
                        reportData.setReportPlanAmt(calculate(formula, ReportData::getReportPlanAmt, amountUnit));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    case ORIGINALPLANAMT:
                        reportData.setOriginalPlanAmt(calculate(formula, ReportData::getOriginalPlanAmt, amountUnit));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    case PLANREFERENCEAMT:
                        reportData.setPlanReferenceAmt(calculate(formula, ReportData::getPlanReferenceAmt, amountUnit));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    default:
                        break;
                }
            }
        } else {
            calculateAllMetricAmount(formula, reportData);
        }
        // The item is recorded even when no metric in the set matched, so the result can contain
        // items whose amounts were not changed.
        reCalcValSet.add(reportData);
    }

    /**
     * Same six recalculations as the switch in visit, used when no metric restriction was given;
     * the dirty flag is set once at the end.
     */
    private void calculateAllMetricAmount(Formula formula, ReportData reportData) {
        AmountUnit amountUnit = reportData.getAmountUnit();
        reportData.setPlanAmt(calculate(formula, ReportData::getPlanAmt, amountUnit));
        reportData.setActAmt(calculate(formula, ReportData::getActAmt, amountUnit));
        reportData.setLockAmt(calculate(formula, ReportData::getLockAmt, amountUnit));
        reportData.setReportPlanAmt(calculate(formula, ReportData::getReportPlanAmt, amountUnit));
        reportData.setOriginalPlanAmt(calculate(formula, ReportData::getOriginalPlanAmt, amountUnit));
        reportData.setPlanReferenceAmt(calculate(formula, ReportData::getPlanReferenceAmt, amountUnit));
        reportData.setDirty(Boolean.TRUE);
    }

    public Set<ReportData> getReCalcValSet() {
        return reCalcValSet;
    }

    /**
     * Builds the expression and its variables in one pass, e.g. operators [value A, +, value B, *,
     * value C] give "x0+x1*x2" with x0, x1, x2 mapped to the converted amounts of A, B and C;
     * amtFunction picks which amount is read.
     */
    private BigDecimal calculate(Formula formula, Function<ReportData, BigDecimal> amtFunction, AmountUnit targetUnit) {
        StringBuilder sb = new StringBuilder();
        Deque<IFormulaOperator> rightOperators = formula.getOperator();
        int idx = 0;
        Map<String, Object> variableMap = new HashMap<>(rightOperators.size());
        for (IFormulaOperator rightOperator : rightOperators) {
            if (rightOperator instanceof FormulaOperationVal) {
                // Placeholders are numbered in operand order, so the variable names line up with
                // their position in the expression text.
                String symbol = "x" + ((idx)++);
                sb.append(symbol);
                FormulaOperationVal formulaOp = (FormulaOperationVal) rightOperator;
                String id = formulaOp.getName();
                // An operand without a name, or whose id has no report item, counts as zero
                // instead of failing the evaluation.
                if (StringUtils.isEmpty(id)) {
                    variableMap.put(symbol, BigDecimal.ZERO);
                    continue;
                }
                // The operand name is parsed as a long id, so a non-numeric name throws
                // NumberFormatException here, outside the try block below.
                ReportData reportData = reportDataMap.get(Long.valueOf(id));
                if (Objects.isNull(reportData)) {
                    variableMap.put(symbol, BigDecimal.ZERO);
                    continue;
                }
                BigDecimal amt = amtFunction.apply(reportData);
                // Converts from the referenced item's own unit to the unit of the item being
                // calculated, so operands in different units are summed on one scale.
                BigDecimal convertUnitAmt = AmountCurrencyRateHelper.convertAmt(amt, AmountUnit.convert(reportData.getAmountUnit()), AmountUnit.convert(targetUnit));
                variableMap.put(symbol, convertUnitAmt);
            } else if (rightOperator instanceof FormulaOperatorSymbol) {
                FormulaOperatorSymbol formulaOperatorSymbol = (FormulaOperatorSymbol) rightOperator;
                String opSymbol = formulaOperatorSymbol.getOpSymbol().getSymbol();
                sb.append(opSymbol);
            }
        }
        // All spaces are removed; a formula with no operands or symbols yields an empty string and
        // returns zero.
        String amtExpressScript = sb.toString().trim().replace(" ", "");
        if (EmptyUtil.isEmpty(amtExpressScript)) {
            return BigDecimal.ZERO;
        }
        String script = MetricValueUtils.handleNum(amtExpressScript);
        Expr expr = FormulaEngine.parseFormula(script);
        Object result;
        try {
            result = FormulaEngine.execExcelFormula(expr, variableMap);
        } catch (Throwable ex) {
            if (ex instanceof ArithmeticException) {
                result = BigDecimal.ZERO;
            } else if (ex instanceof FormulaException) {
                result = BigDecimal.ZERO;
            } else {
                throw new KDBizException(ex.getMessage());
            }
        }
        // The engine result is turned into a BigDecimal through its text form.
        return new BigDecimal(result.toString());
    }


}

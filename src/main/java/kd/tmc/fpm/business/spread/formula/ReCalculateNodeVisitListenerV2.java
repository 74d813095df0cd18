/*
 * Recomputes values inside a report calc model as graph nodes are visited. A node with a formula
 * is evaluated against the model. When onlyFormulaNode is false, a node with operand edges but no
 * formula gets the sum of its operands. Results are written into the model only; nothing is saved
 * or collected.
 */
package kd.tmc.fpm.business.spread.formula;

import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.formula.impl.DAGEdge;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;
import kd.tmc.fpm.business.spread.formula.impl.JSFormulaCalculatorV2;
import kd.tmc.fpm.spread.utils.ExcelUtils;

/**
 * A visited cell of the computed model gets its formula's value, or, for a summary
 * formula (only additions), the sum of its operands; with onlyFormulaNode the summaries are left
 * as they are.
 */
public class ReCalculateNodeVisitListenerV2 implements DAGNodeVisitListener<String> {

    private final ReportCalcModel reportCalcModel;

    private final boolean onlyFormulaNode;

    private final IFormulaCalculatorV2 calculator = new JSFormulaCalculatorV2();

    public ReCalculateNodeVisitListenerV2(ReportCalcModel reportCalcModel, boolean onlyFormulaNode) {
        this.reportCalcModel = reportCalcModel;
        this.onlyFormulaNode = onlyFormulaNode;
    }

    @Override
    public void visit(DAGNode<String> node) {
        BigDecimal value;
        if (node.getFormula() != null) {
            value = calculator.calculate(node.getFormula(), reportCalcModel);
        } else if (!onlyFormulaNode && !node.getEdges().isEmpty()) {
            value = BigDecimal.ZERO;
            for (DAGEdge<String> edge : node.getEdges()) {
                ReportCalcVal operand = getCalcVal(edge.getDestNode().getVal());
                // Null or empty operands count as zero, and other text must parse as a number, so
                // operands 10 and 5 give 15. Operands must be visited first for the sum to be
                // current.
                if (operand != null && operand.getValue() != null && !operand.getValue().toString().isEmpty()) {
                    value = value.add(new BigDecimal(operand.getValue().toString()));
                }
            }
        } else {
            return;
        }
        ReportCalcVal calcVal = getCalcVal(node.getVal());
        // A position missing from the model drops the computed value.
        if (calcVal != null) {
            calcVal.setValue(value);
            calcVal.setDisplayVal(value.toPlainString());
        }
    }

    private ReportCalcVal getCalcVal(String pos) {
        // The model is asked by column first, then by row.
        return reportCalcModel.getReportCalcVal(ExcelUtils.pos2X(pos), ExcelUtils.pos2Y(pos));
    }
}

/*
 * Recalculates cached sheet cells as graph nodes are visited. A node with a formula is evaluated
 * against the cell data source. A node with operand edges but no formula gets the sum of its
 * operand cells. Any other node is left alone. Each result is written into the node's own cached
 * cell, and that cell is recorded for the caller.
 */
package kd.tmc.fpm.business.spread.formula;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.spread.formula.impl.DAGEdge;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;
import kd.tmc.fpm.business.spread.formula.impl.JSFormulaCalculatorV2;
import kd.tmc.fpm.spread.utils.ExcelUtils;

/**
 * A visited cached cell gets its formula's value, or, for a summary formula
 * (only additions), the sum of its operand cells; the recalculated cells are kept.
 */
public class CalculateCellDataVisitListener implements DAGNodeVisitListener<String> {

    private final CellDataSource dataSource;

    /**
     * Insertion follows visit order, and a cell recalculated twice is listed once.
     */
    private final Set<CacheCell> reCacheCellSet = new LinkedHashSet<>();

    private final IFormulaCalculatorV2 calculator = new JSFormulaCalculatorV2();

    public CalculateCellDataVisitListener(CellDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void visit(DAGNode<String> node) {
        BigDecimal value;
        if (node.getFormula() != null) {
            value = calculator.calculate(node.getFormula(), dataSource);
        } else if (!node.getEdges().isEmpty()) {
            value = BigDecimal.ZERO;
            for (DAGEdge<String> edge : node.getEdges()) {
                CacheCell operand = getCell(edge.getDestNode().getVal());
                // Null or empty operand values count as zero, and any other text must parse as a
                // number: operands "3" and "" give 3. Operands are read as they stand, so they
                // must be visited first for the sum to be current.
                if (operand != null && operand.getValue() != null && !operand.getValue().toString().isEmpty()) {
                    value = value.add(new BigDecimal(operand.getValue().toString()));
                }
            }
        } else {
            return;
        }
        // When the node's position has no cached cell, the computed value is dropped and nothing
        // is recorded.
        CacheCell cell = getCell(node.getVal());
        if (cell != null) {
            cell.setValue(value);
            cell.setDisplayValue(value);
            reCacheCellSet.add(cell);
        }
    }

    private CacheCell getCell(String pos) {
        return dataSource.getCell(ExcelUtils.pos2Y(pos), ExcelUtils.pos2X(pos));
    }

    public Set<CacheCell> getReCacheCellSet() {
        return reCacheCellSet;
    }
}

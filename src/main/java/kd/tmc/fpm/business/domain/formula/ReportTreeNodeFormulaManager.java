package kd.tmc.fpm.business.domain.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationValUp;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.impl.DAGEdge;
import kd.tmc.fpm.business.spread.formula.impl.DAGManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGVisit;

/**
 * Formula manager over report index tree nodes: both sides of each formula are tree nodes; when node
 * data changes, the amounts of the nodes that depend on it are recalculated.
 */
public class ReportTreeNodeFormulaManager implements IReportFormulaManager<TreeNode> {

    /**
     * DAG manager
     */
    private final IDAGManager<TreeNode> dagManager;

    /**
     * Formulas by their left-hand node
     */
    private final Map<TreeNode, Formula> formulaMap;

    /**
     * Formulas without a left value, or whose left value has no node, are skipped and get neither
     * a map entry nor edges.
     */
    public ReportTreeNodeFormulaManager(List<Formula> formulaList) {
        this.dagManager = new DAGManager<>();
        // Sized to the formula count, since each usable formula adds at most one entry.
        this.formulaMap = new HashMap<>(formulaList.size());
        for (Formula formula : formulaList) {
            FormulaOperationValUp<TreeNode> leftVal = formula.getLeftValUp();
            if (Objects.isNull(leftVal) || Objects.isNull(leftVal.getName())) {
                continue;
            }
            // A later formula with the same left node replaces the earlier one here. The earlier
            // one's edges are still added.
            formulaMap.put(leftVal.getName(), formula);
            // The edge runs from the formula's result node to each operand node, as in
            // ReportFormulaManager.
            DAGNode<TreeNode> leftNode = dagManager.get(leftVal.getName());
            for (IFormulaOperator operator : formula.getRightValListS()) {
                // Every right operand must be a FormulaOperationValUp over TreeNode. Any other
                // operator fails this cast with ClassCastException while the manager is being
                // built.
                @SuppressWarnings("unchecked")
                TreeNode rightTreeNode = ((FormulaOperationValUp<TreeNode>) operator).getName();
                leftNode.addEdge(new DAGEdge<>(dagManager.get(rightTreeNode)));
            }
        }
    }

    @Override
    public List<TreeNode> updateData(TreeNode updateVal) {
        List<TreeNode> updateValList = new ArrayList<>(1);
        updateValList.add(updateVal);
        return updateData(updateValList);
    }

    /**
     * Recalculates the nodes whose formulas depend on the given nodes, whose data already holds
     * the new amounts.
     *
     * @return the recalculated nodes
     */
    @Override
    public List<TreeNode> updateData(List<TreeNode> updateValList) {
        // A fresh visitor per update, so listeners and visit state from earlier calls do not carry
        // over.
        IDAGVisit<TreeNode> dagVisit = new DAGVisit<>(dagManager);
        // The listener collects the recalculated nodes across every changed node of this call. A
        // node reached from two changes is listed once.
        CalcTreeNodeVisitListener listener = new CalcTreeNodeVisitListener(formulaMap);
        dagVisit.addNodeVisitListener(listener);
        for (TreeNode updateVal : updateValList) {
            // Data that has no node in the index tree comes as null and changes nothing.
            if (updateVal == null) {
                continue;
            }
            // Changed nodes that no formula mentions have no DAG node, and nothing depends on
            // them.
            DAGNode<TreeNode> changeNode = dagManager.get(updateVal);
            if (changeNode == null) {
                continue;
            }
            dagVisit.orderVisitNode(changeNode);
        }
        // A copy, so the caller cannot change the listener's set. The order is the set's iteration
        // order.
        return new ArrayList<>(listener.getReCalcValSet());
    }
}

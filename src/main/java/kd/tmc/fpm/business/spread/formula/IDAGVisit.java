package kd.tmc.fpm.business.spread.formula;

import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;

/**
 * Visits the nodes of a formula graph in dependency order, telling the listeners of each.
 *
 * @param <T> the value a node stands for
 */
public interface IDAGVisit<T> {

    /**
     * Every listener added is told of each node visited by the methods below.
     */
    void addNodeVisitListener(DAGNodeVisitListener<T> listener);

    /**
     * Visits the node and every node that depends on it, each after the operands it reads.
     */
    void orderVisitNode(DAGNode<T> node);

    /**
     * Visits the node after the operands it reads.
     *
     * @param revisit whether nodes visited before are visited again
     */
    void visitNode(DAGNode<T> node, boolean revisit);

    /**
     * Visits every node, each after the operands it reads.
     *
     * @param revisit whether nodes visited before are visited again
     */
    void visitAllNodes(boolean revisit);
}

/*
 * Runs listener callbacks over the nodes of a formula graph held by an IDAGManager, calling
 * listeners in the order they were added. orderVisitNode covers a node and everything depending on
 * it, in the manager's ordered list. visitNode walks edges depth-first and notifies a node after
 * its edge targets. visitAllNodes follows the ordered list. The visited set lives as long as the
 * instance and is shared by visitNode and visitAllNodes, so without revisit a node notified by one
 * is skipped by the other.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;

/**
 * Visits a formula graph in dependency order: a node is visited after the operands it reads.
 *
 * @param <T> the value a node stands for
 */
public class DAGVisit<T> implements IDAGVisit<T> {

    private final IDAGManager<T> dagManager;

    private final List<DAGNodeVisitListener<T>> listeners = new ArrayList<>(2);

    private final Set<DAGNode<T>> visited = new HashSet<>();

    public DAGVisit(IDAGManager<T> dagManager) {
        this.dagManager = dagManager;
    }

    @Override
    public void addNodeVisitListener(DAGNodeVisitListener<T> listener) {
        listeners.add(listener);
    }

    @Override
    public void orderVisitNode(DAGNode<T> node) {
        // The affected nodes: this node and every node that (indirectly) depends on it
        Set<DAGNode<T>> affected = new HashSet<>();
        Deque<DAGNode<T>> pending = new ArrayDeque<>();
        pending.push(node);
        while (!pending.isEmpty()) {
            DAGNode<T> current = pending.pop();
            // add returns false for a node already collected, so a node reached along two
            // dependency paths is expanded once and a cycle cannot loop here.
            if (affected.add(current)) {
                current.getDependents().forEach(pending::push);
            }
        }
        for (DAGNode<T> ordered : dagManager.getOrderedList()) {
            if (affected.contains(ordered)) {
                notifyListeners(ordered);
            }
        }
    }

    @Override
    public void visitNode(DAGNode<T> node, boolean revisit) {
        if (!revisit && visited.contains(node)) {
            return;
        }
        visited.add(node);
        for (DAGEdge<T> edge : node.getEdges()) {
            visitNode(edge.getDestNode(), revisit);
        }
        notifyListeners(node);
    }

    @Override
    public void visitAllNodes(boolean revisit) {
        for (DAGNode<T> node : dagManager.getOrderedList()) {
            if (revisit || visited.add(node)) {
                notifyListeners(node);
            }
        }
    }

    private void notifyListeners(DAGNode<T> node) {
        for (DAGNodeVisitListener<T> listener : listeners) {
            listener.visit(node);
        }
    }
}

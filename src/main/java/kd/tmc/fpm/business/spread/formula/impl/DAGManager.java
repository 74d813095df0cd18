/*
 * Keeps one node per value, in insertion order, and lists the nodes so that each comes after the
 * operands its edges point to.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.spread.formula.IDAGManager;

/**
 * The formula graph held in memory.
 *
 * @param <T> the value a node stands for
 */
public class DAGManager<T> implements IDAGManager<T> {

    private final Map<T, DAGNode<T>> vertexMap = new LinkedHashMap<>();

    @Override
    public DAGNode<T> get(T val) {
        // The first request for a value creates its node; later requests return the same node.
        return vertexMap.computeIfAbsent(val, DAGNode::new);
    }

    @Override
    public Map<T, DAGNode<T>> getVertexMap() {
        return vertexMap;
    }

    @Override
    public List<DAGNode<T>> getOrderedList() {
        List<DAGNode<T>> ordered = new ArrayList<>(vertexMap.size());
        Set<DAGNode<T>> done = new HashSet<>(vertexMap.size());
        for (DAGNode<T> node : vertexMap.values()) {
            addAfterOperands(node, done, ordered);
        }
        return ordered;
    }

    private void addAfterOperands(DAGNode<T> node, Set<DAGNode<T>> done, List<DAGNode<T>> ordered) {
        // A node is marked before its operands are walked, so a cycle ends the recursion instead
        // of looping. When A reads B and B reads C, the list is C, B, A.
        if (!done.add(node)) {
            return;
        }
        for (DAGEdge<T> edge : node.getEdges()) {
            addAfterOperands(edge.getDestNode(), done, ordered);
        }
        ordered.add(node);
    }

    @Override
    public void destroy() {
        vertexMap.clear();
    }
}

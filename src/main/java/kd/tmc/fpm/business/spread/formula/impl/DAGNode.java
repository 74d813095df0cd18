package kd.tmc.fpm.business.spread.formula.impl;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.tmc.fpm.business.spread.formula.Formula;

/**
 * A node of the formula graph: a value, the edges to the operands its formula reads, and the
 * nodes whose formulas read it.
 *
 * @param <T> the value a node stands for
 */
public class DAGNode<T> {

    private final T val;

    /**
     * Sets, so adding the same edge twice keeps one edge.
     */
    private final Set<DAGEdge<T>> edges = new LinkedHashSet<>();

    private final Set<DAGNode<T>> dependents = new LinkedHashSet<>();

    /**
     * The formula that gives this node's value, when it is to be calculated.
     */
    private Formula formula;

    public DAGNode(T val) {
        this.val = val;
    }

    public T getVal() {
        return val;
    }

    public Set<DAGEdge<T>> getEdges() {
        return edges;
    }

    /**
     * Adds an edge to an operand; the operand then knows this node depends on it.
     */
    public void addEdge(DAGEdge<T> edge) {
        edges.add(edge);
        // Keeps the reverse link so that a change can be followed to the nodes that read this one.
        edge.getDestNode().dependents.add(this);
    }

    /**
     * Package-private, so only code in this package walks the dependents.
     */
    Set<DAGNode<T>> getDependents() {
        return dependents;
    }

    public Formula getFormula() {
        return formula;
    }

    public void setFormula(Formula formula) {
        this.formula = formula;
    }
}

package kd.tmc.fpm.business.spread.formula.impl;

/**
 * Told of each node a graph visit reaches.
 *
 * @param <T> the value a node stands for
 */
@FunctionalInterface
public interface DAGNodeVisitListener<T> {

    void visit(DAGNode<T> node);
}

package kd.tmc.fpm.business.spread.formula.impl;

import java.util.Objects;

/**
 * An edge of the formula graph, to the node of an operand.
 *
 * @param <T> the value a node stands for
 */
public class DAGEdge<T> {

    private final DAGNode<T> destNode;

    public DAGEdge(DAGNode<T> destNode) {
        this.destNode = destNode;
    }

    public DAGNode<T> getDestNode() {
        return destNode;
    }

    @Override
    public boolean equals(Object o) {
        // Edges are equal only when they point to the very same node object.
        return o instanceof DAGEdge && ((DAGEdge<?>) o).destNode == destNode;
    }

    @Override
    public int hashCode() {
        // Hashed by the node's value, which agrees with equals since the same node has the same
        // value.
        return Objects.hashCode(destNode.getVal());
    }
}

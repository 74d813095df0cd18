package kd.tmc.fpm.business.spread.formula;

import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.spread.formula.impl.DAGNode;

/**
 * A directed acyclic graph of formula dependencies: an edge goes from a formula's result to each
 * operand it reads.
 *
 * @param <T> the value a node stands for
 */
public interface IDAGManager<T> {

    /**
     * @return the node of the value, made when there is none yet
     */
    DAGNode<T> get(T val);

    /**
     * All nodes keyed by their value; get makes at most one node per value.
     */
    Map<T, DAGNode<T>> getVertexMap();

    /**
     * @return all nodes, each after the operands it reads
     */
    List<DAGNode<T>> getOrderedList();

    void destroy();
}

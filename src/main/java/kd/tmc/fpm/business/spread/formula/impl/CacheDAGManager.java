package kd.tmc.fpm.business.spread.formula.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.annotation.JSONType;

import kd.tmc.fpm.business.spread.formula.Formula;

/**
 * A formula graph that can be kept in the page cache: its edges and formulas are kept as plain
 * maps by value, and the nodes are rebuilt from them after it is read back. It is written with its
 * class name, so that a field of the graph's interface type reads back as this class.
 *
 * @param <T> the value a node stands for
 */
@JSONType(typeName = "kd.tmc.fpm.business.spread.formula.impl.CacheDAGManager",
        serializeFeatures = JSONWriter.Feature.WriteClassName)
public class CacheDAGManager<T> extends DAGManager<T> {

    /**
     * Operand values per node value, in edge order; with formulaCache this is what gets
     * serialized, since the node getters are excluded.
     */
    private Map<T, List<T>> edgeCache = new LinkedHashMap<>();

    private Map<T, Formula> formulaCache = new LinkedHashMap<>();

    /**
     * Copies the graph's edges and formulas into the cacheable maps.
     */
    public void batchCacheHandle() {
        // Both maps are made anew, so nodes no longer in the graph do not stay in the cache.
        edgeCache = new LinkedHashMap<>(getVertexMap().size());
        formulaCache = new LinkedHashMap<>();
        for (DAGNode<T> node : getVertexMap().values()) {
            List<T> operands = new ArrayList<>(node.getEdges().size());
            for (DAGEdge<T> edge : node.getEdges()) {
                operands.add(edge.getDestNode().getVal());
            }
            // Every node gets an entry, even one with no operands, so rebuild recreates it.
            edgeCache.put(node.getVal(), operands);
            // Only nodes with a formula appear in formulaCache.
            if (node.getFormula() != null) {
                formulaCache.put(node.getVal(), node.getFormula());
            }
        }
    }

    /**
     * Rebuilds the nodes from the cacheable maps when they are not in memory.
     */
    public void rebuild() {
        // A graph still in memory is left as it is; only an empty graph is filled, e.g. one just
        // read back.
        if (!getVertexMap().isEmpty()) {
            return;
        }
        for (Map.Entry<T, List<T>> entry : edgeCache.entrySet()) {
            DAGNode<T> node = get(entry.getKey());
            for (T operand : entry.getValue()) {
                // get creates an operand's node when it has not been seen yet, so the order of
                // entries does not matter.
                node.addEdge(new DAGEdge<>(get(operand)));
            }
            // A node without a cached formula gets null.
            node.setFormula(formulaCache.get(entry.getKey()));
        }
    }

    /**
     * Kept out of JSON so the nodes, which refer to each other both ways, are not written; the
     * caches stand in for them.
     */
    @Override
    @JSONField(serialize = false)
    public Map<T, DAGNode<T>> getVertexMap() {
        return super.getVertexMap();
    }

    @Override
    @JSONField(serialize = false)
    public List<DAGNode<T>> getOrderedList() {
        return super.getOrderedList();
    }

    @Override
    public void destroy() {
        // Clears nodes and caches, so a later rebuild has nothing to restore.
        super.destroy();
        edgeCache.clear();
        formulaCache.clear();
    }

    public Map<T, List<T>> getEdgeCache() {
        return edgeCache;
    }

    public void setEdgeCache(Map<T, List<T>> edgeCache) {
        this.edgeCache = edgeCache;
    }

    public Map<T, Formula> getFormulaCache() {
        return formulaCache;
    }

    public void setFormulaCache(Map<T, Formula> formulaCache) {
        this.formulaCache = formulaCache;
    }
}

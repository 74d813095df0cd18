package kd.tmc.fpm.business.dataproc.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * Collects query rows by their dimension members and a key (e.g. the report period), so that rows
 * carrying different metrics of the same members merge into one.
 *
 * @param <K> the key beside the dimension members
 * @param <V> the row
 */
public class DataMetricMergeCache<K, V> {

    /**
     * Rows merge only when the DimensionInfoBean keys are equal by equals and hashCode.
     */
    private final Map<DimensionInfoBean, Map<K, V>> cache;

    private final List<V> allData;

    public DataMetricMergeCache(int initialCapacity) {
        this.cache = new HashMap<>(initialCapacity);
        this.allData = new ArrayList<>(initialCapacity);
    }

    /**
     * The row kept for the dimension members and key, or null.
     */
    public V get(DimensionInfoBean dimensionInfo, K key) {
        Map<K, V> keyMap = cache.get(dimensionInfo);
        return keyMap == null ? null : keyMap.get(key);
    }

    /**
     * Keeps the row under the dimension members and the key that the supplier gives.
     */
    public void addCache(DimensionInfoBean dimensionInfo, V data, Supplier<K> keySupplier) {
        // The key supplier is called once per add; a second row under the same members and key
        // replaces the first for get, but both stay in allData.
        cache.computeIfAbsent(dimensionInfo, k -> new HashMap<>(4)).put(keySupplier.get(), data);
        allData.add(data);
    }

    /**
     * The rows kept, in the order they were added.
     */
    public List<V> getAllData() {
        // The live list, not a copy.
        return allData;
    }
}

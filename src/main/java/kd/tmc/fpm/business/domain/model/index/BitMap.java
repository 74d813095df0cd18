/*
 * Keeps a one-to-many index from keys to values by giving each distinct value a fixed slot number
 * and each key a BitSet whose set bits are the slots of its values. addValue hands out slots in
 * first-seen order and records each one both in valueIndex and at the same position in valueList,
 * so a bit found in any BitSet can be turned back into its value. Lookups by several keys
 * intersect their BitSets through getBitSet, while getKeys scans every key's BitSet. remove only
 * clears a bit, so the value keeps its slot until clear resets all state.
 */
package kd.tmc.fpm.business.domain.model.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 使用多个BitSet构造Map,Key与Value为一对多结构
 *
 * @param <K> key的类型
 * @param <V> value的类型
 */
public class BitMap<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 存放所有的值与其下标的对应关系
     */
    private final Map<V, Integer> valueIndex;
    /**
     * 新建bitSet时的初始容量
     */
    private final int capacity;

    /**
     * 存放了key与value的关系
     */
    private final Map<K, BitSet> bitSetMap;

    /**
     * 存放所有的值
     * 和 {@link BitMap#valueIndex}互补
     */
    private final List<V> valueList;

    // 下一个可用下标 也是当前值的总数量
    private int currentIndex;

    /**
     * Uses 16 as the initial size for the value collections and for each new key BitSet.
     */
    public BitMap() {
        this(16);
    }

    /**
     * capacity only presizes the collections and BitSets; both grow as needed, so more values than
     * capacity are still accepted.
     */
    public BitMap(int capacity) {
        this.capacity = capacity;
        valueIndex = new HashMap<>(capacity);
        bitSetMap = new HashMap<>(16);
        valueList = new ArrayList<>(capacity);
        currentIndex = 0;
    }

    public void addValue(K k, V v) {
        if (EmptyUtil.isEmpty(v)) {
            return;
        }
        if (EmptyUtil.isEmpty(k)) {
            return;
        }
        // Example: adding (a, x), (b, x), (a, y) gives x slot 0 and y slot 1, so a holds bits {0,
        // 1} and b holds {0}; a repeated value reuses its slot.
        Integer index = valueIndex.get(v);
        if (Objects.isNull(index)) {
            index = currentIndex;
            currentIndex++;
            valueIndex.put(v, index);
            valueList.add(v);
        }
        // A key gets its BitSet on first use, so it appears in bitSetMap only after one accepted
        // add.
        BitSet bitSet = bitSetMap.computeIfAbsent(k, key -> new BitSet(capacity));
        bitSet.set(index);
    }

    public void addValue(Set<K> keys, V v) {
        for (K k : keys) {
            addValue(k, v);
        }
    }

    /**
     * 根据传递进来的值查询拥有该值的所有key
     * 一般用于搜索某类数据在哪些key中出现过
     *
     * @param v 待查询的值
     * @return 拥有该值的所有key
     */
    public Set<K> getKeys(V v) {
        // Unknown values yield a new empty set rather than null; otherwise each key's BitSet is
        // tested for the slot, so with the example getKeys(x) returns {a, b}.
        Integer integer = valueIndex.get(v);
        if (Objects.isNull(integer)) {
            return new HashSet<>(8);
        }
        if (integer < 0) {
            throw new KDBizException("value: " + v + " is not exists");
        }
        Set<K> keys = new HashSet<>(16);
        for (Map.Entry<K, BitSet> entry : bitSetMap.entrySet()) {
            BitSet bitSet = entry.getValue();
            if (bitSet.get(integer)) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    /**
     * 批量删除key的指定的值
     *
     * @param keys 要删除属于它们的值
     * @param v    待删除的值
     * @return 是否删除成功
     * 只要有一个key删除成功就返回true
     */
    public boolean removeAll(Set<K> keys, V v) {
        // remove runs before the OR, so an earlier success never short-circuits the removals for
        // later keys.
        boolean result = false;
        for (K k : keys) {
            boolean remove = remove(k, v);
            result = result || remove;
        }
        return result;
    }

    public boolean remove(K k, V v) {
        if (EmptyUtil.isEmpty(v)) {
            return false;
        }
        if (EmptyUtil.isEmpty(k)) {
            return false;
        }
        Integer integer = valueIndex.get(v);
        if (Objects.isNull(integer)) {
            return false;
        }
        BitSet bitSet = bitSetMap.get(k);
        if (Objects.isNull(bitSet)) {
            return false;
        }
        // Returns true whenever both key and value are known, even if the bit was already clear.
        bitSet.set(integer, false);
        return true;
    }

    public V findOne(K key) {
        return findOne(Collections.singleton(key));
    }

    public V findOne(Set<K> keys) {
        BitSet bitSet = getBitSet(keys);
        if (bitSet == null) {
            return null;
        }
        // The lowest set bit is the earliest-added value shared by all keys; an empty key set
        // gives an empty BitSet and so null.
        int idx = bitSet.nextSetBit(0);
        if (idx != -1) {
            return valueList.get(idx);
        }
        return null;
    }

    /**
     * 获取拥有所有Key的值（排除key中单独的值）
     *
     * @param keys 待查找的key
     * @return 存在于所有key中的值
     */
    public List<V> findList(Set<K> keys) {
        BitSet bitSet = getBitSet(keys);
        int idx = 0;
        List<V> resultList = new LinkedList<>();
        if (bitSet == null) {
            return resultList;
        }
        // Set bits are walked in ascending order, so values come out in first-added order; for
        // keys {a, b} in the example only x remains.
        for (int i = bitSet.nextSetBit(idx); i >= 0; i = bitSet.nextSetBit(i + 1)) {
            V data = this.valueList.get(i);
            resultList.add(data);
        }
        return resultList;
    }

    /**
     * 自动去掉重复项
     * @param keys keys
     * @return 存在于所有key中的值
     */
    public Set<V> findSet(Set<K> keys) {
        BitSet bitSet = getBitSet(keys);
        int idx = 0;
        Set<V> results = new HashSet<>(16);
        if (bitSet == null) {
            return results;
        }
        for (int i = bitSet.nextSetBit(idx); i >= 0; i = bitSet.nextSetBit(i + 1)) {
            V data = this.valueList.get(i);
            results.add(data);
        }
        return results;
    }

    /**
     * 获取所有的值对象
     * @return 包含所有值的新集合
     */
    public Set<V> values() {
        // Built from valueList, so it still contains values whose bits have all been removed.
        return new HashSet<>(this.valueList);
    }

    public boolean isEmpty() {
        return EmptyUtil.isEmpty(valueList);
    }

    /**
     * The first non-empty key's BitSet is ORed into an empty set to copy it and later ones are
     * ANDed. A key with no BitSet makes the result null, meaning nothing can match; if the set is
     * empty or holds only empty keys, an empty BitSet is returned.
     */
    private BitSet getBitSet(Set<K> keys) {
        BitSet bitSet = new BitSet(capacity);
        BitSet currentBitSet = null;
        boolean first = false;
        for (K k : keys) {
            if (EmptyUtil.isEmpty(k)) {
                continue;
            }
            // currentBitSet is null only before the first non-empty key, because a null lookup
            // returns at once.
            if (currentBitSet == null) {
                first = true;
            }
            currentBitSet = bitSetMap.get(k);

            if (currentBitSet == null) {
                return null;
            }

            if (first) {
                bitSet.or(currentBitSet);
                first = false;
            } else {
                bitSet.and(currentBitSet);
            }

        }

        return bitSet;
    }

    public void clear() {
        this.valueIndex.clear();
        this.bitSetMap.clear();
        this.valueList.clear();
        // Slots restart from 0 together with the emptied maps, so no old slot can point into the
        // new valueList.
        this.currentIndex = 0;
    }
}

/*
 * Indexes data ids by dimension member so they can be found by a combination of members. Each id
 * gets a slot in first-seen order, kept in dataIdList and dataIdToIdxMap, and each dimension owns
 * a MapNode whose per-member BitSets mark the slots of ids having that member. find and findList
 * hand the requested dimensions and members to combine, which intersects the matching BitSets, and
 * then map set slots back to ids through dataIdList.
 */
package kd.tmc.fpm.business.domain.model.index;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.index.node.MapNode;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 查询时用于快速查询报表map
 *
 */
public class ReportDataIndexQueryMap<T> {

    /**
     * key indexId:索引的维度ID
     * value MapNode
     */
    private Map<Long, MapNode> dimensionMap;

    /**
     * key为使用到的数据(如报表,子表,分录的ID)
     * value为该数据的下标,下标从0开始
     */
    private Map<T, Integer> dataIdToIdxMap;

    /**
     * 存放所有的数据ID
     * 下标与bitSet的下标所对应
     */
    private List<T> dataIdList;

    /**
     * Expected number of data ids; presizes the collections and BitSets and is passed to each new
     * MapNode.
     */
    private final int dataCnt;

    public ReportDataIndexQueryMap(int dataCnt) {
        this.dataCnt = dataCnt;
        this.dimensionMap = new HashMap<>(8);
        this.dataIdToIdxMap = new HashMap<>(dataCnt);
        this.dataIdList = new ArrayList<>(dataCnt);
    }

    /**
     * 按模版维度添加一条数据,明细维度不加入索引
     *
     * @param dimList    模版维度
     * @param dimValList 维度值
     * @param dataId     报表数据ID
     */
    public void addData(List<TemplateDim> dimList, List<Object> dimValList, T dataId) {
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim dim = dimList.get(i);
            Long dimensionId = dim.getDimensionId();
            // Detail dimensions are skipped, so they cannot take part in a later lookup; dimList
            // and dimValList are matched by position, and each kept value must be a Long or the
            // cast fails.
            if (dim.getDimType() != DimensionType.DETAILDIM) {
                Long memberId = (Long) dimValList.get(i);
                addData(dimensionId, memberId, dataId);
            }
        }
    }

    /**
     * 添加一条数据
     *
     * @param dimensionId 维度ID
     * @param memberId    维度成员ID
     * @param dataId      报表数据ID
     */
    public void addData(Long dimensionId, Long memberId, T dataId) {
        // Example: adding d1 with member 100 on dimension 10 and 200 on dimension 20, then d2 with
        // 100 and 201, gives d1 slot 0 and d2 slot 1; member 100 marks {0, 1}, 200 marks {0}, 201
        // marks {1}.
        MapNode mapNode = dimensionMap.computeIfAbsent(dimensionId, o1 -> new MapNode(dataCnt));
        // An id already seen keeps its slot, so one id added under several dimensions uses the
        // same bit position in each.
        Integer idx = dataIdToIdxMap.get(dataId);
        if (idx == null) {
            dataIdList.add(dataId);
            idx = dataIdList.size() - 1;
            dataIdToIdxMap.put(dataId, idx);
        }
        mapNode.addData(memberId, idx);
    }

    /**
     * 获取当前存放的基数
     * 即所有维度成员位图中置位数之和
     *
     * @return 总数
     */
    public long getCardinality() {
        // With the example four bits are set, while getDataReportDataCnt returns 2.
        long cnt = 0L;
        for (MapNode value : dimensionMap.values()) {
            for (BitSet bitSet : value.getDimAndMemberMap().values()) {
                cnt += bitSet.cardinality();
            }
        }
        return cnt;
    }

    /**
     * 获取去重后的真实数据条数
     * 多个维度组合而成的同一个数据只算一条
     *
     * @return 真实数据条数
     */
    public long getDataReportDataCnt() {
        return dataIdList.size();
    }

    /**
     * 获取当前树所有的维度ID
     * 即查询到的数据是由这些维度组成的(除了明细维度)
     *
     * @return 维度ID
     */
    public List<Long> listDimensionId() {
        return new ArrayList<>(dimensionMap.keySet());
    }

    /**
     * @param dimensionInfo 维度维度值
     * @return 第一个满足条件的报表ID,找不到时返回null
     */
    public T find(DimensionInfoBean dimensionInfo) {
        BitSet bitSet = combine(dimensionInfo);
        if (bitSet == null) {
            return null;
        }
        // The lowest set slot is the earliest-added matching id.
        int idx = bitSet.nextSetBit(0);
        if (idx != -1) {
            return dataIdList.get(idx);
        }
        return null;
    }

    public List<T> findList(DimensionInfoBean dimensionInfo) {
        BitSet bitSet = combine(dimensionInfo);
        int idx = 0;
        List<T> resultList = new LinkedList<>();
        if (bitSet == null) {
            return resultList;
        }
        for (int i = bitSet.nextSetBit(idx); i >= 0; i = bitSet.nextSetBit(i + 1)) {
            T data = this.dataIdList.get(i);
            resultList.add(data);
        }
        return resultList;
    }

    /**
     * 组装数据
     *
     * @param dimensionInfo 维度维度值
     * @return 满足组合结果
     */
    private BitSet combine(DimensionInfoBean dimensionInfo) {
        // Example: dimensions [10, 20] with members [100, 200] give {0, 1} AND {0} = {0}, so d1
        // matches. An unknown dimension or member returns null, meaning no match; an empty
        // dimension list yields an empty BitSet.
        BitSet bitSet = new BitSet(dataCnt);
        for (int i = 0; i < dimensionInfo.getDimensionIdList().size(); i++) {
            Long dimensionId = dimensionInfo.getDimensionIdList().get(i);
            // Members are read through toString, so a Long or a numeric string both work and other
            // text throws NumberFormatException; the member list must be at least as long as the
            // dimension list.
            Long memberId = Long.valueOf(dimensionInfo.getMemberIdList().get(i).toString());
            MapNode node = dimensionMap.get(dimensionId);
            if (node == null) {
                return null;
            }
            BitSet curBitSet = node.getDimAndMemberMap().get(memberId);
            if (curBitSet == null) {
                return null;
            }
            if (i == 0) {
                bitSet.or(curBitSet);
            } else {
                bitSet.and(curBitSet);
            }
        }
        return bitSet;
    }

}

/*
 * Pairs a ReportDataIndexQueryMap of ids with a map from those ids to their data objects, so a
 * query by dimension members returns objects rather than ids. updateIndex records one object in
 * both structures, and findList and findOne resolve ids through the index first and then look each
 * one up in dataMap.
 */
package kd.tmc.fpm.business.domain.model.index.generate.bean;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class QueryIndexInfo<V, T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private ReportDataIndexQueryMap<V> indexQueryMap;

    private Map<V, T> dataMap;

    /**
     * Nothing checks that indexed ids have entries in dataMap; lookups drop or return null for ids
     * without one.
     */
    public QueryIndexInfo(ReportDataIndexQueryMap<V> indexQueryMap, Map<V, T> dataMap) {
        this.indexQueryMap = indexQueryMap;
        this.dataMap = dataMap;
    }

    public ReportDataIndexQueryMap<V> getIndexQueryMap() {
        return indexQueryMap;
    }

    public void setIndexQueryMap(ReportDataIndexQueryMap<V> indexQueryMap) {
        this.indexQueryMap = indexQueryMap;
    }

    public Map<V, T> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<V, T> dataMap) {
        this.dataMap = dataMap;
    }

    public List<Long> listDimensionId(){
        return this.getIndexQueryMap().listDimensionId();
    }

    /**
     * 更新索引
     * @param warpBean 包装
     */
    public void updateIndex(WarpBean<V, T> warpBean) {
        DimensionInfoBean dimensionInfoBean = warpBean.getDimensionInfoBean();
        List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
        List<Object> memberIdList = dimensionInfoBean.getMemberIdList();

        // Each dimension and member pair at the same position is indexed under the bean's id;
        // members must be Long here, while lookups also accept numeric strings. An empty dimension
        // list stores nothing in either structure.
        for (int i = 0; i < dimensionIdList.size(); i++) {
            Long dimensionId = dimensionIdList.get(i);
            Long memberId = (Long) memberIdList.get(i);
            this.indexQueryMap.addData(dimensionId, memberId, warpBean.getId());
            this.dataMap.put(warpBean.getId(), warpBean.getBean());
        }
    }

    /**
     * size presizes both the index and the data map.
     */
    public static <V,T> QueryIndexInfo<V,T> buildEmptyIndexInfo(int size) {
        ReportDataIndexQueryMap<V> map = new ReportDataIndexQueryMap<>(size);
        Map<V, T> dataMap = new HashMap<>(size);
        return new QueryIndexInfo<>(map, dataMap);
    }

    public List<T> findList(DimensionInfoBean dimensionInfoBean) {
        List<V> list = this.indexQueryMap.findList(dimensionInfoBean);
        if (EmptyUtil.isEmpty(list)) {
            return Collections.emptyList();
        }
        // Ids with no entry in dataMap are dropped, so the result can be shorter than the id list;
        // order follows slot order.
        return list.stream()
                        .map(dataMap::get)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
    }

    public T findOne(DimensionInfoBean dimensionInfoBean) {
        // Gives the object of the earliest-added matching id, or null when none matches.
        V v = this.indexQueryMap.find(dimensionInfoBean);
        if (EmptyUtil.isEmpty(v)) {
            return null;
        }
        return dataMap.get(v);
    }
}

package kd.tmc.fpm.business.domain.model.index.generate.bean;

import java.io.Serializable;

import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * Wraps a bean with its id and its dimension member combination, to be put in a query index.
 */
public class WarpBean<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final K id;
    private final DimensionInfoBean dimensionInfoBean;
    private final V bean;

    /**
     * The combination may be empty, for example a report row with no member in any main dimension.
     */
    public WarpBean(K id, DimensionInfoBean dimensionInfoBean, V bean) {
        this.id = id;
        this.dimensionInfoBean = dimensionInfoBean;
        this.bean = bean;
    }

    public K getId() {
        return id;
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public V getBean() {
        return bean;
    }
}

package kd.tmc.fpm.business.domain.model.index.generate.bean;

import java.io.Serializable;

import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class WarpBean implements Serializable {
    private Object bean;
    private DimensionInfoBean dimensionInfoBean;
    private Long id;

    public Object getBean() {
        return bean;
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public Long getId() {
        return id;
    }
}

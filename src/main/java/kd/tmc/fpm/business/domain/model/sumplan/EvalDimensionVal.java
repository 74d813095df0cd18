package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.DimensionType;

public class EvalDimensionVal implements Serializable {
    private DimensionType dimensionType;
    private Long value;

    public DimensionType getDimensionType() {
        return dimensionType;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }
}

package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

public class RelationDimensionShrekDimMap implements Serializable {
    private String cubName;
    private FundPlanSystem system;
    private Long systemId;

    public String getCubName() {
        return cubName;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public Long getSystemId() {
        return systemId;
    }
}

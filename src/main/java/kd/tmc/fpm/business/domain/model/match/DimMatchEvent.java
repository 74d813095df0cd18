package kd.tmc.fpm.business.domain.model.match;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.model.control.MatchMapping;

public class DimMatchEvent implements Serializable {
    private Long dimension;
    private MatchMapping matchMapping;
    private Object originalStringValue;

    public Long getDimension() {
        return dimension;
    }

    public MatchMapping getMatchMapping() {
        return matchMapping;
    }

    public Object getOriginalStringValue() {
        return originalStringValue;
    }
}

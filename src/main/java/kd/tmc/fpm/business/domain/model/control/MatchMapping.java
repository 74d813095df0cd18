package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.IMatch;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;

public class MatchMapping implements Serializable {
    private String assistBizProp;
    private String bizProp;
    private Long dimId;
    private DimMemberMapping dimMapping;
    private MatchPropType matchPropType;
    private IMatch matchType;

    public String getAssistBizProp() {
        return assistBizProp;
    }

    public String getBizProp() {
        return bizProp;
    }

    public Long getDimId() {
        return dimId;
    }

    public DimMemberMapping getDimMapping() {
        return dimMapping;
    }

    public MatchPropType getMatchPropType() {
        return matchPropType;
    }

    public IMatch getMatchType() {
        return matchType;
    }
}

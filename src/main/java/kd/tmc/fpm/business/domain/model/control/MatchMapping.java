/*
 * Describes how one bill property is matched to a dimension: the business property and an assist
 * property, the target dimension id, the member mapping used to translate values, the property and
 * match types, and whether null values are skipped. It holds these settings only and makes no
 * checks of its own.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.IMatch;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;

/**
 * How a business property of a bill maps to a dimension of a match rule.
 */
public class MatchMapping implements Serializable {
    private String assistBizProp;
    private String bizProp;
    private Long dimId;
    /**
     * Null until set; its mapping lines pair main members with assist values.
     */
    private DimMemberMapping dimMapping;
    private MatchPropType matchPropType;
    private IMatch matchType;
    /**
     * Primitive boolean, so it is false when never set and null values are then not skipped by
     * default.
     */
    private boolean skipNullVal;

    public String getAssistBizProp() {
        return assistBizProp;
    }

    public void setAssistBizProp(String assistBizProp) {
        this.assistBizProp = assistBizProp;
    }

    public String getBizProp() {
        return bizProp;
    }

    public void setBizProp(String bizProp) {
        this.bizProp = bizProp;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public DimMemberMapping getDimMapping() {
        return dimMapping;
    }

    public void setDimMapping(DimMemberMapping dimMapping) {
        this.dimMapping = dimMapping;
    }

    public MatchPropType getMatchPropType() {
        return matchPropType;
    }

    public void setMatchPropType(MatchPropType matchPropType) {
        this.matchPropType = matchPropType;
    }

    public IMatch getMatchType() {
        return matchType;
    }

    public void setMatchType(IMatch matchType) {
        this.matchType = matchType;
    }

    public boolean isSkipNullVal() {
        return skipNullVal;
    }

    public void setSkipNullVal(boolean skipNullVal) {
        this.skipNullVal = skipNullVal;
    }
}

/*
 * Hands the given dimensions to the tree generator as one group and gives each dimension's
 * top-level members, which the generator expands with all their descendants. No member is a
 * summary node and no summary references are built.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.Collections;
import java.util.List;

import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;

/**
 * Builds the tree over the given dimensions, in one group, with all their members.
 */
public class AggregateIndexTreeGenerateStrategy implements IndexTreeGenerateStrategy {
    private final List<DimensionInfo> dimensionInfos;

    public AggregateIndexTreeGenerateStrategy(List<DimensionInfo> dimensionInfos) {
        this.dimensionInfos = dimensionInfos;
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        return Collections.singletonList(dimensionInfos);
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        return dimension.getMemberList();
    }

    @Override
    public boolean buildSummaryReference() {
        return false;
    }

    @Override
    public boolean isSummaryNode(MemberInfo memberInfo) {
        return false;
    }
}

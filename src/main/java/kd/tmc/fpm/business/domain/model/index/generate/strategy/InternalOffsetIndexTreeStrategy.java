/*
 * Builds one group of the system's currency, subject and period main dimensions, in that order, so
 * tree keys list members in that order. A type with no main dimension in the system is left out.
 * Each dimension's top-level members are given and the generator expands them to the whole tree;
 * no member is a summary node and no references are built.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;

/**
 * Builds the tree used by internal offset: the currency, subject and period dimensions of the
 * system with all their members.
 */
public class InternalOffsetIndexTreeStrategy implements IndexTreeGenerateStrategy {
    private final FundPlanSystem fundPlanSystem;

    public InternalOffsetIndexTreeStrategy(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        List<DimensionInfo> dimensionList = Arrays.asList(DimensionType.CURRENCY, DimensionType.SUBJECTS, DimensionType.PERIOD)
                .stream()
                .map(fundPlanSystem::getMainDimensionByDimType)
                .filter(Objects::nonNull)
                .map(DimensionInfo::new)
                .collect(Collectors.toList());
        return Collections.singletonList(dimensionList);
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

/*
 * Builds one group from the template dimensions in template order, leaving out detail dimensions
 * and any id that is not a main dimension of the system. Each dimension's members are those whose
 * ids are in its template member scope, found anywhere in the member tree and copied without
 * children, so the tree gets a flat member list. No member is a summary node and no references are
 * built.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * Builds the tree over the given template dimensions, detail dimensions left out, each limited
 * to the members of its scope.
 */
public class DimensionMemberScopeIndexTreeStrategy implements IndexTreeGenerateStrategy {
    private final List<TemplateDim> dimMemberScope;
    private final Map<Long, Dimension> dimensionMap;

    public DimensionMemberScopeIndexTreeStrategy(List<TemplateDim> dimMemberScope, FundPlanSystem system) {
        this.dimMemberScope = dimMemberScope;
        // Main dimensions by id, keeping the first on a repeated id.
        this.dimensionMap = system.getMainDimList().stream()
                .collect(Collectors.toMap(Dimension::getId, Function.identity(), (v1, v2) -> v1));
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        List<DimensionInfo> dimensionList = dimMemberScope.stream()
                .filter(o -> o.getDimType() != DimensionType.DETAILDIM)
                .map(o -> dimensionMap.get(o.getDimensionId()))
                .filter(Objects::nonNull)
                .map(DimensionInfo::new)
                .collect(Collectors.toList());
        return Collections.singletonList(dimensionList);
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        // The first template entry for this dimension gives the scope; with none the scope is
        // empty and the dimension gets no members.
        Set<Long> memberScope = dimMemberScope.stream()
                .filter(td -> Objects.equals(td.getDimensionId(), dimension.getDimensionId()))
                .findFirst().map(td -> new HashSet<>(td.getMemberScope())).orElse(new HashSet<>());
        List<MemberInfo> memberList = new ArrayList<>();
        for (MemberInfo memberInfo : dimension.getAllDimMemberList()) {
            if (memberScope.contains(memberInfo.getMemberId())) {
                // Because copy() drops children, the generator stops here, and members outside the
                // scope never enter the map even under an in-scope parent.
                memberList.add(memberInfo.copy());
            }
        }
        return memberList;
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

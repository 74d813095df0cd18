package kd.tmc.fpm.business.domain.service.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;

/**
 * Top members only: for the registered dimensions, the members of the template scope whose parent
 * is outside it; other dimensions give null and go to the next strategy.
 */
public class AnalysisMemberOnlyTopStrategy implements IDimensionMemberStrategy {

    private final Set<Long> dimensionIds = new HashSet<>(4);

    /**
     * Returns this so that registrations can be chained.
     */
    public AnalysisMemberOnlyTopStrategy addDimensionId(Long dimensionId) {
        dimensionIds.add(dimensionId);
        return this;
    }

    @Override
    public List<?> getMemberScope(Dimension dimension, TemplateDim templateDim) {
        if (!dimensionIds.contains(dimension.getId())) {
            return null;
        }
        // A set copy gives constant-time parent lookups in the filter below.
        Set<Long> scope = new HashSet<>(templateDim.getMemberScope());
        // Example: scope [A, A1, B] with A1 under A gives [A, B]; ids not found in the dimension
        // are dropped.
        return templateDim.getMemberScope().stream()
                .filter(memberId -> {
                    DimMember member = dimension.getDimMemberById(memberId);
                    return Objects.nonNull(member) && !scope.contains(member.getParentId());
                })
                .collect(Collectors.toList());
    }
}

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
 * 只取顶层成员策略：对登记的维度，只取模板范围内上级不在范围内的成员；其他维度返回null交给下一个策略
 */
public class AnalysisMemberOnlyTopStrategy implements IDimensionMemberStrategy {

    private final Set<Long> dimensionIds = new HashSet<>(4);

    public AnalysisMemberOnlyTopStrategy addDimensionId(Long dimensionId) {
        dimensionIds.add(dimensionId);
        return this;
    }

    @Override
    public List<?> getMemberScope(Dimension dimension, TemplateDim templateDim) {
        if (!dimensionIds.contains(dimension.getId())) {
            return null;
        }
        Set<Long> scope = new HashSet<>(templateDim.getMemberScope());
        return templateDim.getMemberScope().stream()
                .filter(memberId -> {
                    DimMember member = dimension.getDimMemberById(memberId);
                    return Objects.nonNull(member) && !scope.contains(member.getParentId());
                })
                .collect(Collectors.toList());
    }
}

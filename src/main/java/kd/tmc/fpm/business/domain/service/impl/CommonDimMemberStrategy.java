/*
 * Expands a template dimension's member scope into a flat list: the scoped member ids first, then
 * the ids of all their descendants. It never returns null, so any dimension that reaches it stops
 * here instead of passing on to a later strategy.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.ArrayList;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;

/**
 * Member scope of any dimension: the members in the template scope with all their children, laid
 * out flat.
 */
public class CommonDimMemberStrategy implements IDimensionMemberStrategy {

    @Override
    public List<?> getMemberScope(Dimension dimension, TemplateDim templateDim) {
        // Seeded with the scope so those ids come first in their order; the linked set drops
        // repeats. For example, scope [A, B] with B a child of A gives A, B, then A's other
        // descendants.
        Set<Long> memberIds = new LinkedHashSet<>(templateDim.getMemberScope());
        for (Long memberId : templateDim.getMemberScope()) {
            DimMember member = dimension.getDimMemberById(memberId);
            // A scope id with no member in the dimension stays in the result but adds no children.
            if (Objects.isNull(member)) {
                continue;
            }
            member.getAllChildMember().forEach(child -> memberIds.add(child.getId()));
        }
        return new ArrayList<>(memberIds);
    }
}

package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;

/**
 * Org members of an analysis report: the orgs chosen in the header, with all their children when
 * asked; with no orgs chosen, or for other dimensions, null is given and the next strategy is tried.
 */
public class AnalysisOrgMemberStrategy implements IDimensionMemberStrategy {

    private final List<Long> orgIds;

    private final boolean containChildren;

    public AnalysisOrgMemberStrategy(List<Long> orgIds, boolean containChildren) {
        this.orgIds = orgIds;
        this.containChildren = containChildren;
    }

    @Override
    public List<?> getMemberScope(Dimension dimension, TemplateDim templateDim) {
        // An empty choice defers to the next strategy rather than giving no orgs.
        if (!dimension.getDimType().isOrgDim() || EmptyUtil.isEmpty(orgIds)) {
            return null;
        }
        // Keeps the header order and drops repeats. Example: [A, B] with B under A gives A, B,
        // then A's other children.
        Set<Long> memberIds = new LinkedHashSet<>(orgIds);
        if (containChildren) {
            for (Long orgId : orgIds) {
                DimMember member = dimension.getDimMemberById(orgId);
                // An org id not found in the dimension stays in the list but adds no children.
                if (Objects.nonNull(member)) {
                    member.getAllChildMember().forEach(child -> memberIds.add(child.getId()));
                }
            }
        }
        return new ArrayList<>(memberIds);
    }
}

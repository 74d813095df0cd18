/*
 * Wraps another index tree generation strategy and, for the period dimension only, adds the
 * report's reference period member as a virtual member when the wrapped strategy did not list it.
 * Dimension groups and the summary reference flag come straight from the wrapped strategy, and a
 * virtual member is never a summary node.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.report.Report;

/**
 * Wraps a strategy for a report with a reference period: the reference period joins the period
 * members as a virtual member, so reference data can be mounted on the tree.
 */
public class ReferencePeriodStrategy implements IndexTreeGenerateStrategy {
    private final Report report;
    private final IndexTreeGenerateStrategy strategy;

    public ReferencePeriodStrategy(Report report, IndexTreeGenerateStrategy strategy) {
        this.report = report;
        this.strategy = strategy;
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        return strategy.getDimensionGroupList();
    }

    /**
     * Example: if the wrapped strategy returns periods [A, B] and the reference period R is not
     * among them, the result is [A, B, R], with R virtual and with an empty child list; if R is
     * already listed, the wrapped list itself is returned.
     */
    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        List<MemberInfo> memberList = strategy.getDimMemberList(dimension);
        if (dimension.getDimType() != DimensionType.PERIOD) {
            return memberList;
        }
        PeriodMember referencePeriodMember = report.getReferencePeriodMember();
        // The check is by member id, so the reference period is never added twice.
        boolean present = memberList.stream().anyMatch(m -> m.getMemberId().equals(referencePeriodMember.getId()));
        if (present) {
            return memberList;
        }
        MemberInfo reference = new MemberInfo(referencePeriodMember, null);
        reference.setChildren(new ArrayList<>());
        reference.setVirtual(true);
        // A new list, so the wrapped strategy's own list is left unchanged.
        List<MemberInfo> result = new ArrayList<>(memberList);
        result.add(reference);
        return result;
    }

    @Override
    public boolean buildSummaryReference() {
        return strategy.buildSummaryReference();
    }

    @Override
    public boolean isSummaryNode(MemberInfo memberInfo) {
        return !memberInfo.isVirtual() && strategy.isSummaryNode(memberInfo);
    }
}

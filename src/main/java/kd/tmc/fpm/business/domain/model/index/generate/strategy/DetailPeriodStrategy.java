/*
 * Wraps another strategy: groups and non-period member lists pass through, while a period member
 * list is grown in place with detail periods taken from the system's period dimension. A member
 * with a child of the detail period type is a summary node, and summary references are always on,
 * so the tree links such a period's node to its detail nodes. isSummaryNode sees the added
 * children only because the generator calls getDimMemberList before it flags those members.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;

/**
 * Wraps a strategy for a report whose period type has a detail period type: each period member
 * gets its detail periods as children, and becomes a summary node that refers to them.
 */
public class DetailPeriodStrategy implements IndexTreeGenerateStrategy {
    private final IndexTreeGenerateStrategy strategy;
    private final PeriodType detailPeriodType;
    private final Map<Long, DimMember> periodMemberMap;

    public DetailPeriodStrategy(ReportDataSource reportDataSource, FundPlanSystem system,
                                IndexTreeGenerateStrategy strategy) {
        this.strategy = strategy;
        this.detailPeriodType = reportDataSource.getReportPeriodType().getDetailPeriodType();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Domain period members by id, keeping the first on a repeated id, so a listed member can
        // be matched to its full domain children.
        this.periodMemberMap = periodDim.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (v1, v2) -> v1));
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        return strategy.getDimensionGroupList();
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        List<MemberInfo> memberList = strategy.getDimMemberList(dimension);
        if (dimension.getDimType() != DimensionType.PERIOD) {
            return memberList;
        }
        // Ids already in the list at any depth, so a detail period is never added twice or next to
        // a copy already in scope.
        Set<Long> present = new HashSet<>();
        collectIds(memberList, present);
        for (MemberInfo member : new ArrayList<>(memberList)) {
            addDetailPeriods(member, present);
        }
        return memberList;
    }

    private void collectIds(List<MemberInfo> memberList, Set<Long> ids) {
        for (MemberInfo member : memberList) {
            ids.add(member.getMemberId());
            if (member.getChildren() != null) {
                collectIds(member.getChildren(), ids);
            }
        }
    }

    private void addDetailPeriods(MemberInfo member, Set<Long> present) {
        // Children are visited before this member's details are appended, so the new detail
        // members are not walked in turn.
        if (member.getChildren() != null) {
            for (MemberInfo child : new ArrayList<>(member.getChildren())) {
                addDetailPeriods(child, present);
            }
        }
        DimMember periodMember = periodMemberMap.get(member.getMemberId());
        if (periodMember == null || periodMember.getChildren() == null) {
            return;
        }
        for (DimMember child : periodMember.getChildren()) {
            // Only children of the detail period type that are not present yet are added; the cast
            // expects every child of a period member to be a PeriodMember.
            if (((PeriodMember) child).getPeriodType() != detailPeriodType || present.contains(child.getId())) {
                continue;
            }
            MemberInfo detail = new MemberInfo(child, member);
            // The constructor copied the detail's own domain subtree; clearing it keeps the detail
            // a leaf of the index.
            detail.setChildren(new ArrayList<>());
            if (member.getChildren() == null) {
                member.setChildren(new ArrayList<>());
            }
            member.getChildren().add(detail);
            present.add(child.getId());
        }
    }

    @Override
    public boolean buildSummaryReference() {
        return true;
    }

    /**
     * A period member with detail periods below it sums them.
     */
    @Override
    public boolean isSummaryNode(MemberInfo memberInfo) {
        // True when any direct child, added here or already in scope, has the detail period type;
        // otherwise the wrapped strategy decides.
        if (memberInfo.getChildren() != null && memberInfo.getChildren().stream()
                .anyMatch(c -> c.getPeriodType() == detailPeriodType)) {
            return true;
        }
        return strategy.isSummaryNode(memberInfo);
    }
}

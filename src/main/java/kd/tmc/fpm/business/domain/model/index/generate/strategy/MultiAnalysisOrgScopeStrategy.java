/*
 * Wraps another strategy and changes only the organization dimension's member list; the groups,
 * summary flags and reference choice pass through. When the report has a company member list, each
 * company whose id is not among the wrapped top-level members is added at the top level without
 * children, so the tree indexes it as a leaf.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;

/**
 * Wraps a strategy for an analysis report over several organizations: the organization
 * dimension takes the report's organizations.
 */
public class MultiAnalysisOrgScopeStrategy implements IndexTreeGenerateStrategy {
    private final IndexTreeGenerateStrategy strategy;
    private final AnalysisReport analysisReport;

    public MultiAnalysisOrgScopeStrategy(IndexTreeGenerateStrategy strategy, AnalysisReport analysisReport) {
        this.strategy = strategy;
        this.analysisReport = analysisReport;
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        return strategy.getDimensionGroupList();
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        List<MemberInfo> memberList = strategy.getDimMemberList(dimension);
        // Other dimensions, and reports without a company list, get the wrapped list unchanged.
        if (dimension.getDimType() != DimensionType.ORG || analysisReport.getCompanyMemberList() == null) {
            return memberList;
        }
        // Additions go to a new list, not to the list the wrapped strategy returned.
        List<MemberInfo> result = new ArrayList<>(memberList);
        for (OrgMember orgMember : analysisReport.getCompanyMemberList()) {
            // Only top-level ids are compared; a company found deeper in the tree is added again
            // at the top, and the generator's putIfAbsent keeps the entry met first.
            if (result.stream().noneMatch(m -> m.getMemberId().equals(orgMember.getId()))) {
                MemberInfo memberInfo = new MemberInfo(orgMember, null);
                // The constructor copied the organization's children; clearing them keeps the
                // added company a leaf.
                memberInfo.setChildren(new ArrayList<>());
                result.add(memberInfo);
            }
        }
        return result;
    }

    @Override
    public boolean buildSummaryReference() {
        return strategy.buildSummaryReference();
    }

    @Override
    public boolean isSummaryNode(MemberInfo memberInfo) {
        return strategy.isSummaryNode(memberInfo);
    }
}

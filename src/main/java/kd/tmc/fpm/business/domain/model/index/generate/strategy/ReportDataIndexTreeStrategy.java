/*
 * Builds dimension groups and pruned member trees for a report template, applying the template's
 * member scope to every dimension. The constructor indexes the plan system's dimensions and the
 * template's dimensions by id. getDimensionGroupList returns up to three groups: page, row and
 * column dimensions. Detail dimensions, and those rejected by
 * TemplateInfoHelper.nonSubjectFlowVirtualDim, are dropped. getDimMemberList records the scope ids
 * plus their ancestors in the field memberScopeWithParent. It then removes, in place, every
 * top-level and nested member outside that set from the dimension's member tree.
 * removeChildMemberByMemberScope reads the field, so it is set before pruning starts.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import com.google.common.base.Functions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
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
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;

public class ReportDataIndexTreeStrategy implements IndexTreeGenerateStrategy{
    private ReportDataSource report;
    private Map<Long, Dimension> dimensionMap;
    private Map<Long, TemplateDim> templateDimMap;
    /**
     * Holds the scope of the latest getDimMemberList call only; each call replaces it before
     * pruning.
     */
    private Set<Long> memberScopeWithParent;

    public ReportDataIndexTreeStrategy(ReportDataSource report, FundPlanSystem system) {
        this.report = report;
        // toMap has no merge function, so a duplicate dimension id, here or among the template
        // dimensions below, throws IllegalStateException.
        this.dimensionMap = system.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        this.templateDimMap = report.getTemplate().getAllTemplateDim().stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Functions.identity()));
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        List<List<Dimension>> groupList = new LinkedList<>();
        ReportTemplate template = report.getTemplate();
        List<List<TemplateDim>> dimensionGroupList = Arrays.asList(template.getPageDimList(),
                template.getRowDimList(),
                template.getColDimList());
        //跳过明细维
        for (List<TemplateDim> dimensions : dimensionGroupList) {
            // Ids absent from dimensionMap become null but still count toward a non-empty group.
            // They are filtered out when DimensionInfo objects are built, which can leave an empty
            // inner list.
            List<Dimension> filteredDimList = dimensions.stream()
                    .filter(o -> o.getDimType() != DimensionType.DETAILDIM)
                    .filter(o -> TemplateInfoHelper.nonSubjectFlowVirtualDim(template, o.getDimType()))
                    .map(o -> dimensionMap.get(o.getDimensionId()))
                    .collect(Collectors.toList());

            if (filteredDimList.size() > 0) {
                groupList.add(filteredDimList);
            }
        }
        // Thrown when the page, row and column groups all end up without a dimension.
        if (groupList.size() == 0) {
            throw new IllegalArgumentException("Main dimension not found in report, templateId = " + template.getId());
        }
        return groupList.stream()
                .map(o -> o.stream()
                        .filter(Objects::nonNull)
                        .map(DimensionInfo::new)
                        .collect(Collectors.toList())
                ).collect(Collectors.toList());
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        TemplateDim templateDim = templateDimMap.get(dimension.getDimensionId());
        // Every dimension passed in must appear in the template; there is no empty-list fallback.
        if (templateDim == null) {
            throw new IllegalArgumentException("TemplateDim not found: dimensionId = " + dimension.getDimensionId());
        }
        memberScopeWithParent = new HashSet<>(templateDim.getMemberScope().size());
        // Maps every member, nested ones included, so ancestors can be walked from any scope id;
        // duplicate member ids make toMap throw.
        Map<Long, MemberInfo> memMap = dimension.getAllDimMemberList().stream()
                .collect(Collectors.toMap(MemberInfo::getMemberId, Functions.identity()));

        // 自下而上，加上父级成员
        for (Long memberId : templateDim.getMemberScope()) {
            // Scope ids without a member are skipped. With scope {C} and chain C→B→A, the set
            // becomes {C, B, A}, so the path from the root down to C survives pruning.
            MemberInfo dimMember = memMap.get(memberId);
            while (dimMember != null) {
                memberScopeWithParent.add(dimMember.getMemberId());
                dimMember = dimMember.getParent();
            }
        }
        // Removals wait until after the loop because changing the list during for-each iteration
        // would throw ConcurrentModificationException.
        List<MemberInfo> waitRemoveInfo = new LinkedList<>();
        for (MemberInfo member : dimension.getMemberList()) {
            if (!memberScopeWithParent.contains(member.getMemberId())) {
                waitRemoveInfo.add(member);
                continue;
            }
            removeChildMemberByMemberScope(member);
        }
        // The DimensionInfo's own list is pruned and then returned, so caller and dimension share
        // the result.
        dimension.getMemberList().removeAll(waitRemoveInfo);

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

    /**
     * Removes direct children outside memberScopeWithParent, then recurses into those left. A null
     * child list stops the descent.
     */
    private void removeChildMemberByMemberScope(MemberInfo member) {
        List<MemberInfo> childMemList = member.getChildren();

        if (childMemList != null) {
            childMemList.removeIf(o -> !memberScopeWithParent.contains(o.getMemberId()));
            if (childMemList.size() > 0) {
                for (MemberInfo childMem : childMemList) {
                    removeChildMemberByMemberScope(childMem);
                }
            }
        }
    }
}

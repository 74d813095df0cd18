/*
 * Builds dimension groups and pruned member trees for a report template, leaving subject
 * dimensions untouched. The constructor indexes the plan system's dimensions and the template's
 * dimensions by id. getDimensionGroupList returns up to three groups: page, row and column
 * dimensions. Detail dimensions, and those rejected by
 * TemplateInfoHelper.nonSubjectFlowVirtualDim, are dropped. getDimMemberList returns a subject
 * dimension's member list as is. For any other dimension it first stores the scope ids plus all
 * their ancestors in memberScopeWithParent. It then prunes the dimension's own member tree in
 * place through removeChildMemberByMemberScope, which reads that field.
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

public class CompleteSubjectIndexTreeStrategy implements IndexTreeGenerateStrategy{
    private ReportDataSource report;
    private Map<Long, Dimension> dimensionMap;
    private Map<Long, TemplateDim> templateDimMap;
    /**
     * Replaced by each non-subject call to getDimMemberList and read by
     * removeChildMemberByMemberScope, so it only holds the scope of the latest such call.
     */
    private Set<Long> memberScopeWithParent;

    public CompleteSubjectIndexTreeStrategy(ReportDataSource report, FundPlanSystem system) {
        this.report = report;
        // toMap without a merge function throws IllegalStateException if two dimensions share an
        // id; the same holds for template dimensions on the next line.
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
            // An id missing from dimensionMap maps to null here but still makes the group
            // non-empty. The nulls are dropped at the end, which can leave an empty inner list.
            List<Dimension> filteredDimList = dimensions.stream()
                    .filter(o -> o.getDimType() != DimensionType.DETAILDIM)
                    .filter(o -> TemplateInfoHelper.nonSubjectFlowVirtualDim(template, o.getDimType()))
                    .map(o -> dimensionMap.get(o.getDimensionId()))
                    .collect(Collectors.toList());

            if (filteredDimList.size() > 0) {
                groupList.add(filteredDimList);
            }
        }
        // Thrown only when all three groups were filtered away.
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
        if (templateDim == null) {
            throw new IllegalArgumentException("TemplateDim not found: dimensionId = " + dimension.getDimensionId());
        }
        // Subject dimensions keep their complete member list, with no scope pruning.
        if(templateDim.getDimType().isSubjectDim()){
            return dimension.getMemberList();
        }

        memberScopeWithParent = new HashSet<>(templateDim.getMemberScope().size());
        // Built from every member, nested ones included, so any scope id can be resolved;
        // duplicate member ids make toMap throw.
        Map<Long, MemberInfo> memMap = dimension.getAllDimMemberList().stream()
                .collect(Collectors.toMap(MemberInfo::getMemberId, Functions.identity()));

        // 自下而上，加上父级成员
        for (Long memberId : templateDim.getMemberScope()) {
            // Scope ids with no matching member are ignored. For scope {C}, where C's parent is B
            // and B's parent is A, the set becomes {C, B, A}.
            MemberInfo dimMember = memMap.get(memberId);
            while (dimMember != null) {
                memberScopeWithParent.add(dimMember.getMemberId());
                dimMember = dimMember.getParent();
            }
        }
        // Removals are collected and applied after the loop because removing from the list while
        // iterating it with for-each would throw ConcurrentModificationException.
        List<MemberInfo> waitRemoveInfo = new LinkedList<>();
        for (MemberInfo member : dimension.getMemberList()) {
            if (!memberScopeWithParent.contains(member.getMemberId())) {
                waitRemoveInfo.add(member);
                continue;
            }
            removeChildMemberByMemberScope(member);
        }
        // Mutates the DimensionInfo's own list, so the returned list is the caller's object, now
        // pruned.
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
     * Depth-first: drops direct children whose id is outside memberScopeWithParent, then recurses
     * into the survivors. A null child list ends the branch.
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

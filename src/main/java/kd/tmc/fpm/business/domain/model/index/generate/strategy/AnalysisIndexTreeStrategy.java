/*
 * Builds the dimension layout and member lists for an analysis report's index tree. The
 * constructor keeps the report as an AnalysisReport and indexes the plan system's main dimensions
 * by id. getDimensionGroupList returns one group, filled by fillDimensionInfo: page dimensions
 * when the report needs cleaning, then row dimensions, then column dimensions. Template dimensions
 * that are not main dimensions are left out. getDimMemberList narrows a dimension's flat member
 * list to the template's member scope. Both summary hooks return false.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class AnalysisIndexTreeStrategy implements IndexTreeGenerateStrategy{
    /**
     * Cast in the constructor without a check, so a ReportDataSource that is not an AnalysisReport
     * fails there with ClassCastException.
     */
    private AnalysisReport analysisReport;
    private Map<Long, Dimension> dimensionMap;

    public AnalysisIndexTreeStrategy(ReportDataSource report, FundPlanSystem fundPlanSystem) {
        this.analysisReport = (AnalysisReport) report;
        // The merge function keeps the first dimension on a duplicate id, so toMap does not throw.
        // Only main dimensions are indexed, so fillDimensionInfo skips any template dimension
        // outside that list.
        dimensionMap = fundPlanSystem.getMainDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity(),(v1, v2)->v1));
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        ReportTemplate template = analysisReport.getTemplate();
        List<DimensionInfo> dimensionList = new ArrayList<>(2);
        // 允许增减，添加允许增减的相应维度
        List<Long> sumDimensionIds = analysisReport.getSumDimensionIds();
        // Page dimensions are included only in this case, and then only those whose id is among
        // the sum dimension ids; otherwise no page dimension enters the group.
        if (analysisReport.needClean()) {
            List<TemplateDim> pageDimensionList = analysisReport.getTemplate().getPageDimList().stream()
                    .filter(templateDim -> sumDimensionIds.contains(templateDim.getDimensionId()))
                    .collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(pageDimensionList)) {
                this.fillDimensionInfo(dimensionList, pageDimensionList);
            }
        }

        this.fillDimensionInfo(dimensionList, analysisReport.getTemplate().getRowDimList());
        this.fillDimensionInfo(dimensionList, analysisReport.getTemplate().getColDimList());

        // Reached when no page, row or column dimension resolves to a main dimension, for example
        // a template built only from non-main dimensions.
        if (dimensionList.size() == 0) {
            throw new IllegalArgumentException("Main dimension not found in report, templateId = " + template.getId());
        }

        // All dimensions form a single group, in page, row, column order.
        return Collections.singletonList(dimensionList);
    }

    /**
     * Appends one DimensionInfo per template dimension that resolves in dimensionMap, keeping
     * template order; unresolved ids are skipped.
     */
    private void fillDimensionInfo(List<DimensionInfo> dimensionList, List<TemplateDim> templateDimList){
        for (TemplateDim templateDim : templateDimList) {
            Dimension dimension = dimensionMap.get(templateDim.getDimensionId());
            if(Objects.isNull(dimension)){
                continue;
            }
            // 非期间维度直接添加
            if(!templateDim.getDimType().isPeriodDim()){
                dimensionList.add(new DimensionInfo(dimension));
                continue;
            }
            // 期间维度
            dimensionList.add(new DimensionInfo(dimension));

            // 包含明细表类型则无需构建
            if(analysisReport.isContainDetailReportType()){
                continue;
            }
            DimensionInfo dimensionInfo = new DimensionInfo();
            dimensionInfo.setDimensionId(dimension.getId());
            dimensionInfo.setDimType(dimension.getDimType());
            dimensionInfo.setMemberList(new ArrayList<>());

            Map<Long,PeriodMember> periodMemberMap = dimension.getAllDimMemberList().stream()
                    .map(PeriodMember.class::cast)
                    .collect(Collectors.toMap(DimMember::getId, Function.identity(), (v1, v2) -> v1));
            List<Long> memberScope = templateDim.getMemberScope();
            for (Long periodMemberId : memberScope) {
                PeriodMember periodMember = periodMemberMap.get(periodMemberId);
                if(Objects.isNull(periodMember)){
                    continue;
                }
                MemberInfo memberInfo = new MemberInfo();
                memberInfo.setMemberId(periodMemberId);
                memberInfo.setDimensionId(dimension.getId());
                memberInfo.setChildren(Collections.emptyList());
                memberInfo.setName(periodMember.getName());
                memberInfo.setPeriodType(periodMember.getPeriodType());
                memberInfo.setPeriodTypeId(periodMember.getPeriodTypeId());
                dimensionInfo.getMemberList().add(memberInfo);
            }
        }
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        // The template's dimensions are searched here rather than through a prebuilt map, so each
        // call scans the whole template.
        ReportTemplate template = analysisReport.getTemplate();

        Optional<TemplateDim> findOptional = template.getAllTemplateDim().stream()
                .filter(td -> Objects.equals(td.getDimensionId(), dimension.getDimensionId())).findFirst();

        // A dimension with no template entry yields an empty mutable list, not an exception.
        if (!findOptional.isPresent()) {
            return new ArrayList<>(0);
        }

        TemplateDim templateDim = findOptional.get();
        // Copied into a set so each membership test in the filter below is a hash lookup.
        Set<Long> memberScope = new HashSet<>(templateDim.getMemberScope());

        // Filters the flat list of all members, not only top-level ones, so nested members in
        // scope are kept too. Results follow getAllDimMemberList order, not scope order, and each
        // kept member passes through MemberInfo::copy.
        return dimension.getAllDimMemberList().stream()
                .filter(memberInfo -> memberScope.contains(memberInfo.getMemberId()))
                .map(MemberInfo::copy)
                .collect(Collectors.toList());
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

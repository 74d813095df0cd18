/*
 * Defines what a report layout reads its data from: the template, the report period type, the
 * report data and the period members, plus optional dimension index trees that default to null.
 * Its default methods are built only on those getters. getReportDataByDimInfo filters report data
 * by required dimension ids and matching values. getTplDimAndValInfo pairs each non-detail
 * template dimension with its member ids, and swaps selected period members for their direct
 * children when the period type has a detail period.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 表样数据源
 */
public interface ReportDataSource extends Serializable {

    ReportTemplate getTemplate();

    /**
     * Returns null unless an implementation overrides it, so callers must check the result.
     */
    default DimensionIndexTree getIndexTree(FundPlanSystem system, Long summaryDimId) {
        return null;
    }

    /**
     * Same null default as the two-argument form.
     */
    default DimensionIndexTree getIndexTree(FundPlanSystem system) {
        return null;
    }

    ReportPeriodType getReportPeriodType();

    List<ReportData> getReportDataList();

    List<PeriodMember> getPeriodMemberList();

    List<PeriodMember> getCurrentAllPeriodMembers();

    /**
     * 根据维度和维度值，筛选出符合条件的表样数据
     * @param targetDimIdList 需要找到的目标表样数据，此方法要求表样数据包含这些维度
     * @param targetDimValList 与targetDimIdList的维度值一一对应
     * @return 表样数据
     */
    @Deprecated
    default List<ReportData> getReportDataByDimInfo(List<Long> targetDimIdList, List<Object> targetDimValList) {
        // Runs the filter over the full list from getReportDataList.
        return getReportDataByDimInfo(targetDimIdList, targetDimValList, getReportDataList());
    }

    @Deprecated
    default List<ReportData> getReportDataByDimInfo(List<Long> targetDimIdList,
                                                    List<Object> targetDimValList,
                                                    List<ReportData> reportDataList) {
        List<ReportData> matchedDataList = new ArrayList<>();
        Set<Long> targetDimIdSet = new HashSet<>(targetDimIdList);
        for (ReportData reportData : reportDataList) {
            // Ids of the data's non-empty dimensions, kept in list order; position i here is used
            // to read position i of getDimValList.
            List<Long> dimIdList = reportData.getDimList().stream()
                    .filter(c -> EmptyUtil.isNoEmpty(c))
                    .map(TemplateDim::getDimensionId).collect(Collectors.toList());
            Set<Long> dimIdSet = new HashSet<>(dimIdList);
            // Checked before the values, so indexOf below always finds the id. With empty target
            // lists every data item passes, because containsAll of an empty set is true and the
            // value loop does not run.
            boolean dimensionMatch = dimIdSet.containsAll(targetDimIdSet);
            if (!dimensionMatch) {
                continue;
            }
            // 维度匹配，检查值
            List<Object> dimValList = reportData.getDimValList();
            boolean dimValMatch = true;
            // Walks the targets pairwise, so targetDimValList needs at least as many entries as
            // targetDimIdList. Example: targets [10, 20] with values [A, B], and data with dims
            // [20, 10, 30] and values [B, A, X]. Id 10 sits at index 1, giving A, and id 20 sits
            // at index 0, giving B, so the data matches.
            for (int i = 0; i < targetDimIdList.size(); i++) {
                Long targetDimId = targetDimIdList.get(i);
                int dimIndex = dimIdList.indexOf(targetDimId);
                Object dimVal = dimValList.get(dimIndex);
                Object targetVal = targetDimValList.get(i);
                // Objects.equals makes null equal null, while values of different boxed types,
                // such as Long 1 and Integer 1, do not match.
                if (!Objects.equals(dimVal, targetVal)) {
                    dimValMatch = false;
                    break;
                }
            }
            if (dimValMatch) {
                matchedDataList.add(reportData);
            }
        }
        return matchedDataList;
    }

    /**
     * 获取表样维度及维度值
     * 注意：这里的维度值都是最细维度值，所以传入参数要是系统的参数，而非报表的
     * @param system 系统对象
     * @return 左侧为维度id列表，右侧为与之一一对应的维度值列表
     */
    default Pair<List<Long>, List<List<Long>>> getTplDimAndValInfo(FundPlanSystem system) {
        ReportTemplate template = this.getTemplate();
        List<Long> subDimIdList = new ArrayList<>(template.getAllTemplateDim().size());
        List<List<Long>> subDimValList = new ArrayList<>(template.getAllTemplateDim().size());

        // A non-null detail period type switches period dimensions to the child members gathered
        // below.
        PeriodType detailPeriodType = this.getReportPeriodType().getDetailPeriodType();
        boolean hasDetailPeriod = (detailPeriodType != null);

        // Detail dimensions are skipped entirely, so they appear in neither returned list.
        template.getAllTemplateDim().stream()
                .filter(item -> item.getDimType() != DimensionType.DETAILDIM)
                .forEach(item -> {
                    subDimIdList.add(item.getDimensionId());

                    if (item.getDimType() == DimensionType.PERIOD) {
                        if (hasDetailPeriod) {
                            // Keeps members of the system's main period dimension whose id is in
                            // the template's member scope, then takes the ids of their direct
                            // children only, one level down; a selected member with no children
                            // adds nothing.
                            List<DimMember> allDimMemberList = system.getMainDimensionByDimType(DimensionType.PERIOD).getAllDimMemberList();
                            // 模板设置中的最细，可能是最细年、季、月或者日
                            List<Long> detailPeriodMembers = allDimMemberList.stream().filter(Objects::nonNull)
                                    .filter(b -> item.getMemberScope().contains(b.getId()))
                                    .map(DimMember::getChildren)
                                    .flatMap(Collection::stream)
                                    .map(DimMember::getId)
                                    .collect(Collectors.toList());
                            subDimValList.add(detailPeriodMembers);
                        } else {
                            // 无明细期间，直接是做模板设置的时候，选中的期间
                            subDimValList.add(new ArrayList<>(item.getMemberScope()));
                        }
                    } else {
                        subDimValList.add(new ArrayList<>(item.getMemberScope()));
                    }
        });
        // Both lists share index order, with one entry per non-detail template dimension.
        return Pair.of(subDimIdList, subDimValList);
    }
}

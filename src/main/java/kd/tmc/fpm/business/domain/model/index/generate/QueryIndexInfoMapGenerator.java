package kd.tmc.fpm.business.domain.model.index.generate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * Builds query indexes: beans found by the combination of their dimension members.
 */
public class QueryIndexInfoMapGenerator {

    private QueryIndexInfoMapGenerator() {
    }

    /**
     * Indexes the wrapped beans that pass the filter.
     */
    public static <V, T> QueryIndexInfo<V, T> build(List<WarpBean<V, T>> warpBeanList, FundPlanSystem system,
                                                    Predicate<T> filter) {
        // Sized to all beans, whether or not they pass the filter.
        QueryIndexInfo<V, T> queryIndexInfo = QueryIndexInfo.buildEmptyIndexInfo(warpBeanList.size());
        for (WarpBean<V, T> warpBean : warpBeanList) {
            // The filter tests the wrapped bean, not the wrapper.
            if (filter.test(warpBean.getBean())) {
                queryIndexInfo.updateIndex(warpBean);
            }
        }
        return queryIndexInfo;
    }

    public static <K> QueryIndexInfo<K, ReportData> buildReportDataIndex(List<ReportData> reportDataList,
                                                                         FundPlanSystem system) {
        return buildReportDataIndex(reportDataList, system, rd -> true);
    }

    /**
     * Indexes the report data that pass the filter by id (the id type is the caller's key type), on their members of the main dimensions
     * of the system; a row without id gets a negative key of its own.
     */
    @SuppressWarnings("unchecked")
    public static <K> QueryIndexInfo<K, ReportData> buildReportDataIndex(List<ReportData> reportDataList,
                                                                         FundPlanSystem system,
                                                                         Predicate<ReportData> filter) {
        // Only members of the system's main dimensions enter the combination. Other template
        // dimensions are ignored.
        Set<Long> mainDimIds = system.getMainDimList().stream().map(Dimension::getId).collect(Collectors.toSet());
        List<WarpBean<K, ReportData>> warpBeanList = new ArrayList<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
            List<TemplateDim> dimList = reportData.getDimList();
            // The dimension list and the value list are read by the same index. The value list
            // must be at least as long as the dimension list.
            for (int i = 0; i < dimList.size(); i++) {
                Long dimensionId = dimList.get(i).getDimensionId();
                if (mainDimIds.contains(dimensionId)) {
                    dimensionInfoBean.addDimensionInfo(dimensionId, reportData.getDimValList().get(i));
                }
            }
            // a row not stored yet (a copy made for display) has no id: it is keyed by its place
            Long key = reportData.getId() != null ? reportData.getId() : -(long) (warpBeanList.size() + 1);
            // K is erased, so the key is always a Long at runtime. A caller that reads it as any
            // other type gets a ClassCastException.
            warpBeanList.add(new WarpBean<>((K) key, dimensionInfoBean, reportData));
        }
        return build(warpBeanList, system, filter);
    }
}

/*
 * Declares a graph of related report data built from source report data. Callers read the related
 * data, their reports and ids, and recompute related values in topological order. Some methods
 * work on the manager's own sources, and others take the source data as an argument, optionally
 * excluding ids or completing indexes.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 报告的关联数据结构，
 * 根据关联关系构建图，用于确定参与计算的报告数据
 */
public interface IRelateReportDataManager {
    /**
     * 获得当前关联的所有报告数据
     */
    List<ReportData> getRelateReportDataList();

    /**
     * 所有报告数据id
     */
    Set<Long> getAllReportDataIds();

    /**
     * 根据拓扑排序结构重新计算关联数据
     */
    List<ReportData> reCalculateRelateDataByDAG();

    /**
     * Same topological recalculation, but starting from the source report data passed in.
     */
    List<ReportData> reCalculateRelateDataByDAG(List<ReportData> proFormaDatas);

    /**
     * 根据拓扑排序结构重新计算关联数据并补全索引
     */
    List<ReportData> reCalculateRelateDataByDAGAndCompletionIndex(List<ReportData> proFormaDatas);


    /**
     * 获得传入来源的所有关联报告数据
     */
    List<ReportData> getRelateReportDataListBySource(List<ReportData> proFormaDatas);

    /**
     * 获得根据来源的差集关联数据
     * @param proFormaDatas 待计算的来源
     * @param excludeIds 要排除掉的记录id
     * @return 关联的数据
     */
    List<ReportData> getRelateReportDataListBySourceIfExclude(List<ReportData> proFormaDatas, List<Long> excludeIds);

    /**
     * 根据来源获得关联数据
     * @param sameSourceReports 传入的来源报告数据
     * @return 关联的数据
     */
    List<ReportData> getRelateReportDataListBySourceCanDiff(List<ReportData> sameSourceReports);

    /**
     * 获得传入数据关联的报告
     */
    List<Report> getRelateReports(List<ReportData> proformaDatas);

    /**
     * 获得关联的报告
     */
    List<Report> getRelateReports();

    /**
     * 获得所有报告数据
     */
    List<ReportData> getAllReportData();

    /**
     * 来源报告数据
     */
    List<ReportData> getSourceReportData();

    /**
     * 来源报告数据的id
     */
    Set<Long> getSourceReportDataIds();
}

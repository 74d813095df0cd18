/*
 * Declares saving or updating of the links between a consolidated report and its individual
 * reports, either from a list of report ids plus a DataSaveResult, or from one Report plus a map
 * of ReportData lists keyed by a Long.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.dataproc.save.domain.DataSaveResult;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public interface IInOutCollectSaveService {

    /**
     * 批量保存或更新合并报表和个别报表的关联关系
     *
     * @param reportIds
     * @param saveResult
     */
    void saveOrUpdateReportRelation(List<Long> reportIds, DataSaveResult saveResult);

    /**
     * 保存或更新合并报表和个别报表的关联关系
     *
     * @param report
     * @param allIndReportDataWarpMap
     */
    void saveOrUpdateReportRelation(Report report, Map<Long, List<ReportData>> allIndReportDataWarpMap);
}

/*
 * Declares two lookups over a query index of report data keyed by Long: the report data that match
 * a given item on a set of required control bases, and the parent report data for a parent id in a
 * dimension.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * Finds the plan data that a piece of report data is controlled by.
 */
public interface IReportDataMatchService {

    List<ReportData> getMustDimensionReportData(ReportData actualOperatorReportData, QueryIndexInfo<Long, ReportData> queryIndexInfo,
            Set<ControlStrategyDetail.DetailControlBasis> mustMatchSet);

    ReportData getParentReportData(ReportData reportData, QueryIndexInfo<Long, ReportData> queryIndexInfo, Long parentId, Long dimensionId);
}

package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * Queries the report data that an analysis report shows.
 */
public interface AnalysisReportDataService {

    /**
     * Returns the data for the dimensions and members resolved by the service.
     */
    List<ReportData> getReportDataList();
}

package kd.tmc.fpm.business.spread.datamanager;

import kd.tmc.fpm.business.domain.model.report.ReportModel;

/**
 * The data of one report shown on a page: the report and the model built for it.
 */
public interface IReportDataManager {

    /**
     * The model from getReportModel belongs to the report with this id.
     */
    Long getReportId();

    ReportModel getReportModel();
}

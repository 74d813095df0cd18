package kd.tmc.fpm.business.spread.generator.actions.service;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;

/**
 * Puts a report's data into the cells of a computed model.
 */
public interface IReportDataToCalcValStrategy {

    /**
     * Writes into the cells of reportCalcModel; the same report may be passed for many models.
     */
    void transfer(ReportDataSource report, ReportCalcModel reportCalcModel);
}

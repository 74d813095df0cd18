package kd.tmc.fpm.business.spread.generator.executor;

import kd.tmc.fpm.business.domain.model.report.ReportModel;

/**
 * Runs a chain of data process actions over a report model.
 */
public interface IReportDataProcessExecutor {

    void executeAction(ReportModel reportModel);
}

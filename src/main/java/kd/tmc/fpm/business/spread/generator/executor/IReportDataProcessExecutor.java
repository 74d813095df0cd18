package kd.tmc.fpm.business.spread.generator.executor;

import kd.tmc.fpm.business.domain.model.report.ReportModel;

/**
 * Runs a chain of data process actions over a report model.
 */
public interface IReportDataProcessExecutor {

    void executeAction(ReportModel reportModel);

    /**
     * Runs the actions over a new report model.
     *
     * @return the model the actions built
     */
    default ReportModel executeAction() {
        // Each call starts from an empty model, and the caller owns the returned one.
        ReportModel reportModel = new ReportModel();
        executeAction(reportModel);
        return reportModel;
    }
}

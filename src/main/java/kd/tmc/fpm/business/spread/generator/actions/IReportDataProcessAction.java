package kd.tmc.fpm.business.spread.generator.actions;

import kd.tmc.fpm.business.domain.model.report.ReportModel;

/**
 * One step of building a report's sheet data: it reads and fills the report model.
 */
public interface IReportDataProcessAction {

    /**
     * Changes the given model in place.
     */
    void execute(ReportModel reportModel);
}

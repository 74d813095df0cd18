package kd.tmc.fpm.business.domain.service;

import kd.tmc.fpm.business.domain.model.report.AnalysisReport;

/**
 * Builds an analysis report from its header: system, template, report and data.
 */
public interface AnalysisReportDataBuildService {

    /**
     * Takes no argument; the header and system come in through the implementation's constructor.
     */
    AnalysisReport getAnalysisReport();
}

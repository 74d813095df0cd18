package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.Report;

/**
 * Moves the plan amounts of a report into the execution bias analysis metrics.
 */
public interface IExecBiasAnalysService {

    /**
     * metricMemberIds are the metric members that receive the moved amounts.
     */
    void transfer(Report report, List<Long> metricMemberIds);
}

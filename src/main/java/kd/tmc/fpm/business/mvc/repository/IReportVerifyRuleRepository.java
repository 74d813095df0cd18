package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;

/**
 * Loads the report verify rules of a system and its report types.
 */
public interface IReportVerifyRuleRepository {

    /**
     * Returns the rules of one system, limited to the listed report types.
     */
    List<ReportVerifyRule> load(Long systemId, List<Long> reportTypeId);
}

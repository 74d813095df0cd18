package kd.tmc.fpm.business.mvc.service.calculate;

import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * Calculates report amounts outside the request that changed them.
 */
public interface ReportCalculateAsyncService {

    /**
     * Updates begin and end subject real amounts of these reports for one period.
     */
    void updateBeginEndSubjectRealAmount(String lockId, Set<Long> reportIds, Long reportPeriodId, FundPlanSystem system);
}

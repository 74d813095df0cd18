package kd.tmc.fpm.business.mvc.repository.inspection;

import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;

/**
 * Stores the logs of data inspections.
 */
public interface IInspectionLogRepository {

    /**
     * Stores the log; callers get no id or result back.
     */
    void insert(BaseLog log);
}

package kd.tmc.fpm.business.mvc.service.smartcollect;

import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.model.smartcollect.CollectLog;

/**
 * Reads the logs of smart collecting.
 */
public interface CollectLogQueryService {

    /**
     * @return the number of logs created up to the end time
     */
    int countCollectLogsByEndTime(Date endTime);

    /**
     * @return the oldest logs created up to the end time, at most maxLimit of them
     */
    List<CollectLog> queryCollectLogsByEndTime(Date endTime, int maxLimit);
}

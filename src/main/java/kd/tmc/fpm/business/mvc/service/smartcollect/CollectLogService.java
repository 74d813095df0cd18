package kd.tmc.fpm.business.mvc.service.smartcollect;

import java.util.List;

/**
 * Maintains the logs of smart collecting.
 */
public interface CollectLogService {

    /**
     * Deletes all logs whose ids are in the list.
     */
    void batchDeleteCollectLogs(List<Long> collectLogIds);
}

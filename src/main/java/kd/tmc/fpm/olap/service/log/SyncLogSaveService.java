package kd.tmc.fpm.olap.service.log;

import java.util.List;

import kd.tmc.fpm.olap.model.ShrekSyncLog;

/**
 * Keeps the records of data waiting to be synchronised to the cube.
 */
public interface SyncLogSaveService {

    /**
     * Each record becomes one row; a null or empty list saves nothing.
     */
    void saveSyncLogs(List<ShrekSyncLog> logList);
}

/*
 * A serializable bean recording that one entity's data is to be synchronised to the cube. It holds
 * the system id, the entity's id and name, a log type and a sync status.
 */
package kd.tmc.fpm.olap.model;

import java.io.Serializable;

import kd.tmc.fpm.olap.enums.ShrekSyncStatus;
import kd.tmc.fpm.olap.enums.SyncLogType;

/**
 * A record that an entity's data (e.g. a report) is to be synchronised to the cube.
 */
public class ShrekSyncLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long systemId;

    private Long entityId;

    private String entityName;

    /**
     * SyncLogType declares no constants, so this field can only be null.
     */
    private SyncLogType logType;

    /**
     * ShrekSyncStatus declares only WAIT_SYNC, so a status that has been set is always that
     * constant.
     */
    private ShrekSyncStatus syncStatus;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public SyncLogType getLogType() {
        return logType;
    }

    public void setLogType(SyncLogType logType) {
        this.logType = logType;
    }

    public ShrekSyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(ShrekSyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }
}

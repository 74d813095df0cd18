package kd.tmc.fpm.olap.enums;

/**
 * 同步状态 of a sync log to the OLAP store, stored by the constant's name.
 */
public enum ShrekSyncStatus {

    //待同步
    WAIT_SYNC
}

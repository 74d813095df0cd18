package kd.tmc.fpm.olap.enums;

/**
 * 同步日志类型 of a sync log to the OLAP store. The module refers to no constant by name.
 */
public enum SyncLogType {
}

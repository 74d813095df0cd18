package kd.tmc.fpm.business.domain.enums;

/**
 * 编报数据来源 of a report rule check. The module refers to no constant by name.
 */
public enum ReportDataSourceType {
}

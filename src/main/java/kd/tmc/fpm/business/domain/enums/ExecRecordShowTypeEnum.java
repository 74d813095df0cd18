package kd.tmc.fpm.business.domain.enums;

/**
 * 执行记录显示方式 of a linked execute record query. The module refers to no constant by name.
 */
public enum ExecRecordShowTypeEnum {
}

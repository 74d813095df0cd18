package kd.tmc.fpm.business.domain.enums;

/**
 * 编报准备-开始日期类型, stored by the constant's name.
 */
public enum ReportPreStartType {

    //编报期间期初前n天
    PERIOD_START_BEFORE,

    //编报期间期初前n个工作日
    PERIOD_START_BEFORE_WORKDAY
}

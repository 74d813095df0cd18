package kd.tmc.fpm.business.domain.enums;

/**
 * 编报准备-截止日期类型, stored by the constant's name.
 */
public enum ReportPreCloseType {

    //编报期间期初前n天
    PERIOD_START_BEFORE,

    //编报期间期末前n天
    PERIOD_END_BEFORE
}

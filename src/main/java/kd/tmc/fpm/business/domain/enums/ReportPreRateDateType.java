package kd.tmc.fpm.business.domain.enums;

/**
 * 编报准备-汇率日期类型, stored by the constant's name.
 */
public enum ReportPreRateDateType {

    //报表起始日期当天
    REPORT_START_CUR,

    //期间期初上个月期末
    PERIOD_LASTMONTH_END,

    //期间的期初
    PERIOD_STARTDAY_CUR,

    //期间所在月份的月初日期
    PERIOD_MONTHFIRST_FIRST
}

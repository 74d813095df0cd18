package kd.tmc.fpm.business.domain.enums;

/**
 * 导入数据类型: the kinds of header rows of a report import sheet.
 */
public enum ImportDataTypeEnum {

    //体系
    BODY_SYSTEM,

    //报表名称
    REPORT,

    //编报主体
    ORG,

    //编报类型
    PERIOD_DIM,

    //编报期间
    PERIOD_MEMBER,

    //金额单位
    CURRENCY,

    //页面维
    PAGE_DIM,

    //明细计划行数
    DETAIL_ROW_INFO
}

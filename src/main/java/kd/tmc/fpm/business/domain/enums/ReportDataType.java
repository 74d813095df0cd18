package kd.tmc.fpm.business.domain.enums;

/**
 * 编报数据类型: the kind of a report data row.
 */
public enum ReportDataType {

    //维度成员组合数据
    DIM_MEM
}

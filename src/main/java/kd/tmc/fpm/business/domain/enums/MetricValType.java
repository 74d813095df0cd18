package kd.tmc.fpm.business.domain.enums;

/**
 * 指标取值方式, stored by the constant's name in a template metric's metrictype.
 */
public enum MetricValType {

    //公式
    FORMULA
}

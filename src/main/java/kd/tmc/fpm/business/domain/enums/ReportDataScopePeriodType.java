/*
 * Names the combinations of period scopes that a report's data can cover, from the large period
 * alone up to large and detail periods together with their rolled-over counterparts.
 */
package kd.tmc.fpm.business.domain.enums;

public enum ReportDataScopePeriodType {

    /**
     * 大期间
     */
    LARGE_PERIOD,

    /**
     * 大期间-滚存大期间
     */
    LARGE_PERIOD_AND_ROLL_LARGE_PERIOD,

    /**
     * 分期
     */
    DETAIL_PERIOD,
    /**
     * 大期间-分期
     */
    LARGE_AND_DETAIL_PERIOD,
    /**
     * 分期-滚存分期
     */
    DETAIL_AND_ROLL_DETAIL_PERIOD,

    /**
     * 大期间-分期-滚存大期间
     */
    LARGE_DETAIL_AND_ROLL_LARGE_PERIOD,

    /**
     * 大期间-分期-滚存大期间-滚存分期
     */
    LARGE_DETAIL_AND_ROLL_LARGE_DETAIL_PERIOD,
}

/*
 * Checks whether a report period type matches a queried period type. A match on either its main or
 * its detail period type counts, and a month-week report type also accepts a year-week query.
 */
package kd.tmc.fpm.business.helper;

import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;

/**
 * description:
 * 周期工具类
 */
public class ReportPeriodHelper {

    /**
     * 是否是同一个类型
     * @param reportPeriodType 报表周期类型
     * @param periodType 查询的类型
     */
    public static boolean periodTypeEqual(ReportPeriodType reportPeriodType, PeriodType periodType) {
        if (Objects.equals(reportPeriodType.getPeriodType(), periodType)
                || Objects.equals(reportPeriodType.getDetailPeriodType(), periodType)) {
            return true;
        }
        boolean isMonthWeek = PeriodType.MONTH_WEEK == reportPeriodType.getPeriodType();
        if (isMonthWeek) {
            // For example, a main type of MONTH_WEEK queried with YEAR_WEEK fails both direct
            // checks above but returns true here.
            return Objects.equals(PeriodType.MONTH_WEEK, periodType) || Objects.equals(PeriodType.YEAR_WEEK, periodType);
        }
        return false;
    }
}

/*
 * Adds exchange-rate data to each generated period. It takes the list from its upstream strategy,
 * by default FixedFrequencyDateReportGeneratePeriodStrategy over
 * DefaultFixFrequencyGeneratePeriodStrategy. On every item it sets the preparation's rate table id
 * and a rate date picked by the preparation's rate date type. The items are changed in place and
 * the same list is returned.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.strategy.impl;

import java.util.Date;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.domain.enums.ReportPreRateDateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGeneratePeriod;
import kd.tmc.fpm.business.mvc.service.report.generate.exception.UnKnowRateDateTypeException;
import kd.tmc.fpm.business.mvc.service.report.generate.strategy.IReportGeneratePeriodStrategy;

/**
 * <p>
 * 汇率设置的汇率日期
 * </p>
 *
 */
public class RateDateReportGeneratePeriodStrategy extends AbstractReportGeneratePeriodStrategy {

    /**
     * 默认的构造方法
     *
     * @param reportPrepare  编报准备
     * @param fundPlanSystem 预算体系
     */
    public RateDateReportGeneratePeriodStrategy(ReportPrepare reportPrepare, FundPlanSystem fundPlanSystem) {
        this(new FixedFrequencyDateReportGeneratePeriodStrategy(reportPrepare, fundPlanSystem));
    }

    public RateDateReportGeneratePeriodStrategy(AbstractReportGeneratePeriodStrategy abstractReportGeneratePeriodStrategy) {
        super(abstractReportGeneratePeriodStrategy);
    }

    /**
     * 将策略独立出来的构造方法，当前默认的构造方法将使用 {@link FixedFrequencyDateReportGeneratePeriodStrategy}
     * 作为上级策略，并且实例变量取自该策略；当前构造方法则从参数中获取上级策略、编报准备和预算体系。
     *
     * @param reportGeneratePeriodStrategy 上级策略
     * @param reportPrepare    编报准备
     * @param fundPlanSystem   预算体系
     */
    public RateDateReportGeneratePeriodStrategy(IReportGeneratePeriodStrategy reportGeneratePeriodStrategy, ReportPrepare reportPrepare, FundPlanSystem fundPlanSystem) {
        // This constructor builds its own member map through init instead of borrowing the
        // upstream's, so the upstream may be any IReportGeneratePeriodStrategy.
        super(reportGeneratePeriodStrategy, reportPrepare, fundPlanSystem);
    }

    @Override
    public List<ReportGeneratePeriod> getReportGeneratePeriodList() {
        List<ReportGeneratePeriod> reportGeneratePeriodList = super.getReportGeneratePeriodList();
        ReportPreRateDateType rateDateType = reportPrepare.getRateDateType();
        // The type is checked after the upstream call and before the loop, so a missing type fails
        // even when no period was generated.
        if (rateDateType == null) {
            throw new KDBizException("rateDateType is null");
        }

        for (ReportGeneratePeriod reportGeneratePeriod : reportGeneratePeriodList) {
            PeriodMember periodMember = reportGeneratePeriod.getPeriodMember();
            reportGeneratePeriod.setRateTableId(reportPrepare.getExchangeRateTableId());
            // REPORT_START_CUR relies on the start date an upstream step already set, as
            // FixedFrequencyDateReportGeneratePeriodStrategy does. The other cases read only the
            // period member's own start date.
            switch (rateDateType) {
                case REPORT_START_CUR:
                    // 使用开始日期的当天作为匹配汇率日期，这个也复用当前的
                    reportGeneratePeriod.setRateDate(reportGeneratePeriod.getStartDate());
                    break;
                // PERIOD_LASTMONTH_END shifts the member's start date with DateUtils.getLastMonth
                // by 1 and takes DateUtils.getLastDayOfMonth of the result.
                case PERIOD_LASTMONTH_END:
                    // 上期计划末的汇率日期
                    Date lastMonth = DateUtils.getLastMonth(periodMember.getStartDate(), 1);
                    reportGeneratePeriod.setRateDate(DateUtils.getLastDayOfMonth(lastMonth));
                    break;
                case PERIOD_STARTDAY_CUR:
                    // 期间开始日的汇率日期
                    reportGeneratePeriod.setRateDate(periodMember.getStartDate());
                    break;
                case PERIOD_MONTHFIRST_FIRST:
                    reportGeneratePeriod.setRateDate(DateUtils.getFirstDayOfMonth(periodMember.getStartDate()));
                    break;
                default:
                    // Any enum constant without a case here fails the whole generation rather than
                    // leaving the rate date empty.
                    throw new UnKnowRateDateTypeException("unKnow rate date type:" + rateDateType);
            }
        }
        return reportGeneratePeriodList;
    }
}

/*
 * Fills in the reporting window of each period. It takes the members chosen by the upstream
 * strategy, by default a DefaultFixFrequencyGeneratePeriodStrategy with count 1. On each item it
 * sets a start date and an end date, both derived from the member's start date and the
 * preparation's fixed-frequency settings. The upstream items are changed in place and the same
 * list is returned. CalendarDate does the date arithmetic with one Calendar that each call resets.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.strategy.impl;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.FixedFrequencyType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGeneratePeriod;

/**
 * <p>
 * 多期间生成，并且在定频的时间范围内的期间
 * </p>
 *
 */
public class FixedFrequencyDateReportGeneratePeriodStrategy extends AbstractReportGeneratePeriodStrategy {

    /**
     * 默认的构造方法
     *
     * @param reportPrepare  编报准备
     * @param fundPlanSystem 预算体系
     */
    public FixedFrequencyDateReportGeneratePeriodStrategy(ReportPrepare reportPrepare, FundPlanSystem fundPlanSystem) {
        this(new DefaultFixFrequencyGeneratePeriodStrategy(reportPrepare, fundPlanSystem));
    }

    public FixedFrequencyDateReportGeneratePeriodStrategy(AbstractReportGeneratePeriodStrategy reportGeneratePeriodStrategy) {
        // Takes over the upstream's preparation, plan system and member map instead of building
        // them again.
        super(reportGeneratePeriodStrategy);
    }

    @Override
    public List<ReportGeneratePeriod> getReportGeneratePeriodList() {
        List<ReportGeneratePeriod> reportGeneratePeriodList = super.getReportGeneratePeriodList();
        if (EmptyUtil.isEmpty(reportGeneratePeriodList)) {
            return reportGeneratePeriodList;
        }

        // 开始日期固定频率的类型
        FixedFrequencyType fixedFrequencyStartType = reportPrepare.getFixedFrequencyStartType();

        // 开始日期，几日几号
        int frequencyStartDate = reportPrepare.getFixedFrequencyStartDate();

        // 结束日期固定频率的类型
        FixedFrequencyType fixedFrequencyEndType = reportPrepare.getFixedFrequencyEndType();

        // 结束日期，几日几号
        int fixedFrequencyEndDate = reportPrepare.getFixedFrequencyEndDate();

        // 结束时间
        LocalTime fixedFrequencyEndTime = reportPrepare.getFixedFrequencyEndTime();
        // Each getDate call resets the Calendar with setTime, so reusing one CalendarDate across
        // the loop carries no date between items.
        CalendarDate calendarDate = new CalendarDate();

        // Both dates use the member's start date as the reference: the start falls at midnight via
        // the three-argument getDate, and the end at the preparation's end time.
        for (ReportGeneratePeriod reportGeneratePeriod : reportGeneratePeriodList) {
            PeriodMember periodMember = reportGeneratePeriod.getPeriodMember();
            // 开始日期
            reportGeneratePeriod.setStartDate(calendarDate.getDate(periodMember.getStartDate(), fixedFrequencyStartType, frequencyStartDate));

            // 结束日期
            reportGeneratePeriod.setEndDate(calendarDate.getDate(periodMember.getStartDate(), fixedFrequencyEndType, fixedFrequencyEndDate, fixedFrequencyEndTime));
        }
        return reportGeneratePeriodList;
    }

    public static class CalendarDate {

        private Calendar calendar;

        public CalendarDate() {
            calendar = Calendar.getInstance();
        }

        public Date getDate(Date referDate, FixedFrequencyType fixedFrequencyType, int dayDate) {
            return getDate(referDate, fixedFrequencyType, dayDate, LocalTime.ofSecondOfDay(0));
        }


        public Date getDate(Date referDate, FixedFrequencyType fixedFrequencyType, int dayDate, LocalTime localTime) {
            int calendarFieldType = fixedFrequencyType.getCalendarFieldType();
            int calendarDateFieldType = fixedFrequencyType.getCalendarDateFieldType();
            calendar.setTime(referDate);
            // The method moves by the type's distance first, then remembers the resulting field
            // value. A lenient Calendar, the default from getInstance, rolls an out-of-range day
            // into the next unit, which the comparison below detects.
            calendar.add(calendarFieldType, fixedFrequencyType.getDistanceCurrent());
            int expect = calendar.get(calendarFieldType);
            calendar.set(calendarDateFieldType, dayDate);
            int actual = calendar.get(calendarFieldType);
            // Example with month and day of month, distance 1, day 31 and a January reference: the
            // move gives February, and day 31 rolls to 3 March. The month no longer matches, so
            // day 1 of March minus one day gives the last day of February.
            if (expect != actual) {
                // 当月天数小于指定的天数，取当月最后一天
                calendar.set(calendarDateFieldType, 1);
                calendar.add(calendarDateFieldType, -1);
            }

            // 完整的时间（年月日 + 时分秒）
            Instant instant = calendar.getTime().toInstant();
            // Only the calendar day is kept, read in the system default zone, and it is joined
            // with the given time in that same zone.
            ZoneId zoneId = ZoneId.systemDefault();
            LocalDate localDate = instant.atZone(zoneId).toLocalDate();

            LocalDateTime localDateTime = LocalDateTime.of(localDate, localTime);
            return Date.from(localDateTime.atZone(zoneId).toInstant());
        }

    }
}

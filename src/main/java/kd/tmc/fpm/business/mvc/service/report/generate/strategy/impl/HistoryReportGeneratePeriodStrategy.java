/*
 * Gives each supplied period member a reporting window equal to the current calendar month,
 * whatever the member's own dates, with no upstream chain and no filtering.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.strategy.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGeneratePeriod;
import kd.tmc.fpm.business.mvc.service.report.generate.strategy.IReportGeneratePeriodStrategy;

/**
 * <p>
 * 生成当前年，历史期间的编报期间
 * </p>
 *
 */
public class HistoryReportGeneratePeriodStrategy implements IReportGeneratePeriodStrategy {


    /**
     * 待生成编报期间的期间成员对象
     */
    private List<PeriodMember> periodMemberList;

    public HistoryReportGeneratePeriodStrategy(List<PeriodMember> periodMemberList) {
        this.periodMemberList = periodMemberList;
    }

    @Override
    public List<ReportGeneratePeriod> getReportGeneratePeriodList() {

        // An empty member list, as EmptyUtil judges it, yields an immutable empty list.
        if (EmptyUtil.isEmpty(periodMemberList)) {
            return Collections.emptyList();
        }

        Date currentDate = DateUtils.getCurrentDate();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        // The window runs from day 1 of the current month to its last day, each passed through
        // DateUtils.getDataFormat with true for the start and false for the end.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        Date startDate = calendar.getTime();
        Date startTime = DateUtils.getDataFormat(startDate, true);

        // Adding a month to day 1 and then going back one day lands on the month's last day. For a
        // February in a leap year, 1 February becomes 1 March and then 29 February.
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Date endDate = calendar.getTime();
        Date endTime = DateUtils.getDataFormat(endDate, false);

        List<ReportGeneratePeriod> reportGeneratePeriodList = new ArrayList<>(16);
        for (PeriodMember periodMember : periodMemberList) {
            ReportGeneratePeriod reportGeneratePeriod = new ReportGeneratePeriod(periodMember);
            reportGeneratePeriod.setStartDate(startTime);
            reportGeneratePeriod.setEndDate(endTime);
            reportGeneratePeriodList.add(reportGeneratePeriod);
        }
        return reportGeneratePeriodList;
    }
}

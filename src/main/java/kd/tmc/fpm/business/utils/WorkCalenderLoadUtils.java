package kd.tmc.fpm.business.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportWorkCalendar;

/**
 * The work calendars of organizations (bd_workcalendar: the organization, and one entry row per
 * day with its date and whether it is a working day).
 */
public class WorkCalenderLoadUtils {

    private static final String ENTITY = "bd_workcalendar";

    private WorkCalenderLoadUtils() {
    }

    /**
     * Today at midnight.
     */
    public static Date getMidnightDateTime() {
        return toMidnight(new Date());
    }

    /**
     * Whether the organization has a work calendar.
     */
    public static boolean existCalendar(Long orgId) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /**
     * The working days (at midnight) from the first to the last date of the calendar of the
     * organization that the member stands for; the calendar starts at the first date.
     */
    public static ReportWorkCalendar loadWorkCalendar(DimMember orgMember, Date dateFrom, Date dateTo) {
        // The start is set to midnight so that a start given with a time of day still takes in
        // that day's row; the end is used as given.
        Date from = toMidnight(dateFrom);
        QFilter filter = new QFilter("org", "=", orgMember.getSourceId())
                .and(new QFilter("entryentity.calendardate", ">=", from))
                .and(new QFilter("entryentity.calendardate", "<=", dateTo))
                .and(new QFilter("entryentity.isworkday", "=", Boolean.TRUE));
        // Sized for about one year of days.
        Set<Date> calendarSet = new HashSet<>(366);
        for (DynamicObject day : QueryServiceHelper.query(ENTITY, "entryentity.calendardate", new QFilter[]{filter})) {
            // Stored dates are set to midnight, so lookups by day match whatever time was stored.
            calendarSet.add(toMidnight(day.getDate("entryentity.calendardate")));
        }
        ReportWorkCalendar workCalendar = new ReportWorkCalendar();
        // The midnight start, not the date passed in.
        workCalendar.setStartDate(from);
        workCalendar.setCalendarSet(calendarSet);
        return workCalendar;
    }

    private static Date toMidnight(Date date) {
        // Uses the JVM's default time zone; the start and the calendar dates go through the same
        // conversion, so they compare equal.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}

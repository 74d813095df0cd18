/*
 * Serializable bean holding a set of dates and a start date, both null until set; the set is
 * stored and returned as the same reference, so whoever set it can still change it.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * The working days a report period counts.
 */
public class ReportWorkCalendar implements Serializable {
    /**
     * A Set drops duplicate dates, but Date.equals compares exact milliseconds, so two different
     * times on the same day count as two entries.
     */
    private Set<Date> calendarSet;
    private Date startDate;

    public Set<Date> getCalendarSet() {
        return calendarSet;
    }

    public void setCalendarSet(Set<Date> calendarSet) {
        this.calendarSet = calendarSet;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}

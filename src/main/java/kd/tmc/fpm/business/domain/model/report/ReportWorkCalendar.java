package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

public class ReportWorkCalendar implements Serializable {
    private Set<Date> calendarSet;
    private Date startDate;

    public Set<Date> getCalendarSet() {
        return calendarSet;
    }

    public Date getStartDate() {
        return startDate;
    }
}

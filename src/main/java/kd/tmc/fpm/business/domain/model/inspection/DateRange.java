/*
 * A start date and an end date, each null until set and kept as given, with no check of their
 * order.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;
import java.util.Date;

/**
 * A range of dates.
 */
public class DateRange implements Serializable {
    private Date endDate;
    private Date startDate;

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}

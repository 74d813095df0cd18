package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;
import java.util.Date;

public class DateRange implements Serializable {
    private Date endDate;
    private Date startDate;

    public Date getEndDate() {
        return endDate;
    }

    public Date getStartDate() {
        return startDate;
    }
}

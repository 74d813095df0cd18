package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.Date;

public class InspectLogQueryParamDTO implements Serializable {
    private Date executeTimeEnd;
    private Date executeTimeStart;
    private Long systemId;

    public void setExecuteTimeEnd(Date executeTimeEnd) {
        this.executeTimeEnd = executeTimeEnd;
    }

    public void setExecuteTimeStart(Date executeTimeStart) {
        this.executeTimeStart = executeTimeStart;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }
}

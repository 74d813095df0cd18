package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;
import java.util.List;

public class PlanChangeReportQDTO implements Serializable {
    private Long bodySysId;
    private Long reportOrgId;
    private Long reportPeriodId;
    private List<Long> reportPeriodIdList;

    public Long getBodySysId() {
        return bodySysId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public List<Long> getReportPeriodIdList() {
        return reportPeriodIdList;
    }
}

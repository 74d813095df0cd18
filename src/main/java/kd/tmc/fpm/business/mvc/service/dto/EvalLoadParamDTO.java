package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

public class EvalLoadParamDTO implements Serializable {
    private List<String> reportDataIdList;
    private Long reportTypeId;
    private Long sumOrgId;
    private Long sumRecordId;
    private Long systemId;

    public List<String> getReportDataIdList() {
        return reportDataIdList;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public Long getSumOrgId() {
        return sumOrgId;
    }

    public Long getSumRecordId() {
        return sumRecordId;
    }

    public Long getSystemId() {
        return systemId;
    }
}

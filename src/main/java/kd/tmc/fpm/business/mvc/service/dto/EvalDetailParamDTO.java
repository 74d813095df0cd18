package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;

public class EvalDetailParamDTO implements Serializable {
    private Long childTemplateId;
    private Long reportDataId;

    public Long getChildTemplateId() {
        return childTemplateId;
    }

    public Long getReportDataId() {
        return reportDataId;
    }
}

package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

public class ReportKey implements Serializable {
    private Long orgId;
    private List<Long> periodId;
    private Long templateId;

    public Long getOrgId() {
        return orgId;
    }

    public List<Long> getPeriodId() {
        return periodId;
    }

    public Long getTemplateId() {
        return templateId;
    }
}

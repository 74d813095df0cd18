package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;

/**
 * A report data row of a child template whose evaluation detail is asked for.
 */
public class EvalDetailParamDTO implements Serializable {
    /**
     * Both ids are boxed, so a field never set reads as null, not 0.
     */
    private Long childTemplateId;
    private Long reportDataId;

    public Long getChildTemplateId() {
        return childTemplateId;
    }

    public void setChildTemplateId(Long childTemplateId) {
        this.childTemplateId = childTemplateId;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }
}

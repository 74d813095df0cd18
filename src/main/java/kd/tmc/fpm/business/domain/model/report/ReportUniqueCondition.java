/*
 * Mutable serializable holder of four Long ids: template, parent template, report organization and
 * report period. They are read and written only through plain getters and setters. It defines no
 * equals or hashCode of its own, so two instances holding the same ids are still different keys in
 * a map or set.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

/**
 * What identifies a report: template, parent template, organization and period.
 */
public class ReportUniqueCondition implements Serializable {
    /**
     * Each id is a boxed Long and stays null until its setter is called; nothing here checks that
     * all four are set before the condition is used.
     */
    private Long parentTemplateId;
    private Long reportOrgId;
    private Long reportPeriodId;
    private Long templateId;

    public Long getParentTemplateId() {
        return parentTemplateId;
    }

    public void setParentTemplateId(Long parentTemplateId) {
        this.parentTemplateId = parentTemplateId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }
}

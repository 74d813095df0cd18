/*
 * Carries the inputs for generating reports: the organization, report period and period member
 * ids, the parent template and template list, the start and close dates, and the exchange rate
 * table and date. It is a plain serializable bean in which nothing is derived or checked, so an
 * unset field reads as null and setters may be called in any order.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * What a report is generated for: the organization, period, templates and exchange rates.
 */
public class ReportGenerateInfo implements Serializable {
    /**
     * Date is mutable and stored by reference, so a caller changing its Date afterwards changes
     * this object too; the same holds for the other dates.
     */
    private Date closeDate;
    private Date exchangeRateDate;
    private Long exchangeRateTableId;
    private Long parentTemplateId;
    private Long periodMemberId;
    private Long reportOrgId;
    private Long reportPeriodId;
    /**
     * Nothing here checks that startDate falls before closeDate.
     */
    private Date startDate;
    /**
     * Held as the caller's list rather than a copy.
     */
    private List<ReportTemplate> templateList;
    private Long systemId;

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public Long getParentTemplateId() {
        return parentTemplateId;
    }

    public void setParentTemplateId(Long parentTemplateId) {
        this.parentTemplateId = parentTemplateId;
    }

    public Long getPeriodMemberId() {
        return periodMemberId;
    }

    public void setPeriodMemberId(Long periodMemberId) {
        this.periodMemberId = periodMemberId;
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

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public List<ReportTemplate> getTemplateList() {
        return templateList;
    }

    public void setTemplateList(List<ReportTemplate> templateList) {
        this.templateList = templateList;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }
}

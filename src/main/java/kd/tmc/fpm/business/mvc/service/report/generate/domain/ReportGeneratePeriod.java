/*
 * Carries the period a report is generated for, together with its start and end dates, exchange
 * rate date and rate table id. Only the period member is fixed at construction; the rest is set
 * afterwards through the setters.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.domain;

import java.util.Date;

import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;

/**
 * 报表生成信息期间
 */
public class ReportGeneratePeriod {

    /**
     * 当前期间
     */
    private final PeriodMember periodMember;

    /**
     * 期初日期
     */
    private Date startDate;

    /**
     * 期末日期
     */
    private Date endDate;

    /**
     * 汇率日期
     */
    private Date rateDate;

    /**
     * 汇率表
     */
    private Long rateTableId;


    public ReportGeneratePeriod(PeriodMember periodMember) {
        this.periodMember = periodMember;
    }

    public PeriodMember getPeriodMember() {
        return periodMember;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getRateDate() {
        return rateDate;
    }

    public void setRateDate(Date rateDate) {
        this.rateDate = rateDate;
    }

    public Long getRateTableId() {
        return rateTableId;
    }

    public void setRateTableId(Long rateTableId) {
        this.rateTableId = rateTableId;
    }

    /**
     * The copy gets the result of the period member's own copy(), but shares the same Date
     * objects. Mutating a Date through one instance is therefore visible in the other.
     */
    public ReportGeneratePeriod copy() {
        ReportGeneratePeriod period = new ReportGeneratePeriod(this.periodMember.copy());
        period.setRateTableId(this.rateTableId);
        period.setEndDate(this.getEndDate());
        period.setStartDate(this.getStartDate());
        period.setRateDate(this.getRateDate());
        return period;
    }

}

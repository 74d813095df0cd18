/*
 * Describes a report type a control strategy applies to: its id, number, name, period type and
 * detail period type, as a plain serializable bean.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.PeriodType;

/**
 * A report type a control strategy applies to.
 */
public class ReportType implements Serializable {
    private PeriodType detailPeriodType;
    private Long id;
    private String number;
    private String name;
    private PeriodType periodType;

    public PeriodType getDetailPeriodType() {
        return detailPeriodType;
    }

    public void setDetailPeriodType(PeriodType detailPeriodType) {
        this.detailPeriodType = detailPeriodType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Name and period type have setters only, so a caller cannot read them back through this
     * class.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }
}

/*
 * Describes one report type of a funds plan system: its period type and detail period type,
 * whether it is enabled, whether and how far it rolls, and its summary flags. FundPlanSystem keeps
 * a list of these and looks one up by its report period id.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.PeriodType;

/**
 * A report type of a system: its period type, detail period type and roll settings.
 */
public class ReportPeriodType implements Serializable {
    private PeriodType detailPeriodType;
    private String name;
    private String number;
    private PeriodType periodType;
    /**
     * The key FundPlanSystem.getPeriodTypeByPeriodTypeId compares with Objects.equals, so a null
     * here matches a null lookup id.
     */
    private Long reportPeriodId;
    /**
     * Primitive int, 0 until set; the boolean flags below likewise start false.
     */
    private int rollNum;
    private boolean enable;
    private boolean roll;
    private boolean rollIncludeDetailPeriod;
    private Long id;
    private boolean sum;
    private boolean sumEditable;

    public PeriodType getDetailPeriodType() {
        return detailPeriodType;
    }

    public void setDetailPeriodType(PeriodType detailPeriodType) {
        this.detailPeriodType = detailPeriodType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public int getRollNum() {
        return rollNum;
    }

    public void setRollNum(int rollNum) {
        this.rollNum = rollNum;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isRoll() {
        return roll;
    }

    public void setRoll(boolean roll) {
        this.roll = roll;
    }

    public boolean isRollIncludeDetailPeriod() {
        return rollIncludeDetailPeriod;
    }

    public void setRollIncludeDetailPeriod(boolean rollIncludeDetailPeriod) {
        this.rollIncludeDetailPeriod = rollIncludeDetailPeriod;
    }

    /**
     * Id, sum and sum-editable have setters only, so their values cannot be read back through this
     * class.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setSum(boolean sum) {
        this.sum = sum;
    }

    public void setSumEditable(boolean sumEditable) {
        this.sumEditable = sumEditable;
    }
}

/*
 * Plain carrier of one row's ids, dimension lists, amounts and unit, with a getter and a setter
 * per field; nothing is computed or checked, so each reference field stays null until a setter
 * fills it.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.math.BigDecimal;
import java.util.List;
import kd.tmc.fpm.business.domain.enums.AmountUnit;

/**
 * One report data row given back by the report data query of the open API.
 */
public class ReportDataQResult {

    private Long id;
    private Long reportId;
    /**
     * Dimension ids and the member values beside them are two separate lists; nothing here ties
     * their lengths or order together.
     */
    private List<Long> dimIdList;
    private List<Object> dimValList;
    /**
     * The amounts stay null when the query does not set them, so code that adds them up has to
     * handle null.
     */
    private BigDecimal applyPlanAmt;
    private BigDecimal planAmt;
    private BigDecimal lockAmt;
    private BigDecimal actAmt;
    /**
     * Primitive, so an unset row reads as false, not null.
     */
    private boolean mainTable;
    private AmountUnit amountUnit;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public List<Long> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<Long> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<Object> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<Object> dimValList) {
        this.dimValList = dimValList;
    }

    public BigDecimal getApplyPlanAmt() {
        return applyPlanAmt;
    }

    public void setApplyPlanAmt(BigDecimal applyPlanAmt) {
        this.applyPlanAmt = applyPlanAmt;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    public BigDecimal getActAmt() {
        return actAmt;
    }

    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }
}

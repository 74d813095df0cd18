package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class LimitRecordDTO implements Serializable {
    private List<TemplateDim> dimList;
    private List<List<Object>> dimValList;
    private BigDecimal actAmt;
    private AmountUnit amountUnit;
    private Integer col;
    private Long id;
    private Long limitCurrencyId;
    private BigDecimal lockAmt;
    private boolean mainTable;
    private BigDecimal offsetAmt;
    private BigDecimal originalPlanAmt;
    private BigDecimal planAmt;
    private Long reportId;
    private Long reportPeriodId;
    private BigDecimal reportPlanAmt;
    private Integer row;
    private BigDecimal useAmt;
    private int version;

    public List<TemplateDim> getDimList() {
        return dimList;
    }

    public void setDimList(List<TemplateDim> dimList) {
        this.dimList = dimList;
    }

    public List<List<Object>> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<List<Object>> dimValList) {
        this.dimValList = dimValList;
    }

    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLimitCurrencyId(Long limitCurrencyId) {
        this.limitCurrencyId = limitCurrencyId;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public void setOffsetAmt(BigDecimal offsetAmt) {
        this.offsetAmt = offsetAmt;
    }

    public void setOriginalPlanAmt(BigDecimal originalPlanAmt) {
        this.originalPlanAmt = originalPlanAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public void setReportPlanAmt(BigDecimal reportPlanAmt) {
        this.reportPlanAmt = reportPlanAmt;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public void setUseAmt(BigDecimal useAmt) {
        this.useAmt = useAmt;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}

package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class ReportChangeData implements Serializable {
    private BigDecimal actAmt;
    private BigDecimal adjustedPlanAmt;
    private AmountUnit amountUnit;
    private Map<Long, String> auxiliaryValMap;
    private Integer col;
    private BigDecimal currentAdjustAmt;
    private List<TemplateDim> dimList;
    private List<List<Object>> dimValList;
    private Long id;
    private BigDecimal lockAmt;
    private BigDecimal originalPlanAmt;
    private Long originalReportDataId;
    private Long originalReportId;
    private BigDecimal planAmt;
    private String remark;
    private Long reportPeriodId;
    private int row;
    private boolean auxiliaryInfo;
    private boolean delete;
    private boolean dirty;
    private boolean effectFlag;
    private boolean mainTable;
    private Long linkedReportId;
    private BigDecimal planReferenceAmt;
    private Long reportId;
    private BigDecimal reportPlanAmt;
    private int version;

    public BigDecimal getActAmt() {
        return actAmt;
    }

    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }

    public BigDecimal getAdjustedPlanAmt() {
        return adjustedPlanAmt;
    }

    public void setAdjustedPlanAmt(BigDecimal adjustedPlanAmt) {
        this.adjustedPlanAmt = adjustedPlanAmt;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Map<Long, String> getAuxiliaryValMap() {
        return auxiliaryValMap;
    }

    public void setAuxiliaryValMap(Map<Long, String> auxiliaryValMap) {
        this.auxiliaryValMap = auxiliaryValMap;
    }

    public Integer getCol() {
        return col;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public BigDecimal getCurrentAdjustAmt() {
        return currentAdjustAmt;
    }

    public void setCurrentAdjustAmt(BigDecimal currentAdjustAmt) {
        this.currentAdjustAmt = currentAdjustAmt;
    }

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

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    public BigDecimal getOriginalPlanAmt() {
        return originalPlanAmt;
    }

    public void setOriginalPlanAmt(BigDecimal originalPlanAmt) {
        this.originalPlanAmt = originalPlanAmt;
    }

    public Long getOriginalReportDataId() {
        return originalReportDataId;
    }

    public void setOriginalReportDataId(Long originalReportDataId) {
        this.originalReportDataId = originalReportDataId;
    }

    public Long getOriginalReportId() {
        return originalReportId;
    }

    public void setOriginalReportId(Long originalReportId) {
        this.originalReportId = originalReportId;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public boolean isAuxiliaryInfo() {
        return auxiliaryInfo;
    }

    public void setAuxiliaryInfo(boolean auxiliaryInfo) {
        this.auxiliaryInfo = auxiliaryInfo;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isEffectFlag() {
        return effectFlag;
    }

    public void setEffectFlag(boolean effectFlag) {
        this.effectFlag = effectFlag;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public void setLinkedReportId(Long linkedReportId) {
        this.linkedReportId = linkedReportId;
    }

    public void setPlanReferenceAmt(BigDecimal planReferenceAmt) {
        this.planReferenceAmt = planReferenceAmt;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public void setReportPlanAmt(BigDecimal reportPlanAmt) {
        this.reportPlanAmt = reportPlanAmt;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}

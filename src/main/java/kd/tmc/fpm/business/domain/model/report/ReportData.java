/*
 * Holds one report cell: its dimension members as two lists matched by index, its amounts, metric
 * values by metric id, auxiliary values by dimension id, and its place and flags. Amount
 * arithmetic treats a null amount as zero through nvl, so the add methods and getAvailableAmt
 * never fail on an unset amount, though most plain getters still return null for one. The cell
 * value and metric values may arrive as any Object and are turned into BigDecimal through their
 * string form.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportDataType;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.utils.AmountUnitUtils;

/**
 * One cell of a report: its dimension members and its amounts.
 */
public class ReportData implements Serializable {
    private BigDecimal actAmt;
    private AmountUnit amountUnit;
    private Map<Long, String> auxiliaryValMap;
    private Integer col;
    /**
     * Matched by index with dimValList: the dimension at index i describes the member at index i,
     * and both dimension lookups depend on that.
     */
    private List<TemplateDim> dimList;
    private List<Object> dimValList;
    private BigDecimal holdActAmt;
    private BigDecimal holdLockAmt;
    private Long id;
    private BigDecimal lockAmt;
    private BigDecimal offsetAmt;
    private BigDecimal originalPlanAmt;
    private BigDecimal planAmt;
    private BigDecimal planReferenceAmt;
    private String remark;
    private Long reportId;
    private Long reportPeriodId;
    private BigDecimal reportPlanAmt;
    private int row;
    private List<Long> sourceIdList;
    private Long systemId;
    /**
     * May hold a BigDecimal or any other object; getBigDecimalValue converts it when read.
     */
    private Object value;
    private Integer version;
    private boolean auxiliaryInfo;
    /**
     * Declared as Boolean rather than boolean, so it can be null; reading a null in a boolean
     * context throws NullPointerException on unboxing.
     */
    private Boolean dirty;
    private boolean editable;
    private boolean effectFlag;
    private boolean mainTable;
    private ReportDataType dataType;
    private Long linkedReportId;
    private boolean smartGelFlag;
    private Map<Long, Object> metricValMap;

    public ReportData() {
        // The three collections start empty so their put methods work at once. dimList and
        // dimValList stay null, so both dimension lookups need them to be set first.
        this.auxiliaryValMap = new HashMap<>();
        this.metricValMap = new HashMap<>();
        this.sourceIdList = new ArrayList<>();
    }

    /**
     * Copies the given report data, all but its id (a copy is a new row until it is given one);
     * the lists and maps are copied, not shared.
     */
    public ReportData(ReportData other) {
        this.reportId = other.reportId;
        this.systemId = other.systemId;
        this.reportPeriodId = other.reportPeriodId;
        this.linkedReportId = other.linkedReportId;
        this.amountUnit = other.amountUnit;
        // The new lists hold the same TemplateDim and member objects, so only the lists themselves
        // are independent.
        this.dimList = other.dimList == null ? null : new ArrayList<>(other.dimList);
        this.dimValList = other.dimValList == null ? null : new ArrayList<>(other.dimValList);
        this.planAmt = other.planAmt;
        this.originalPlanAmt = other.originalPlanAmt;
        this.reportPlanAmt = other.reportPlanAmt;
        this.planReferenceAmt = other.planReferenceAmt;
        this.actAmt = other.actAmt;
        this.lockAmt = other.lockAmt;
        this.holdActAmt = other.holdActAmt;
        this.holdLockAmt = other.holdLockAmt;
        this.offsetAmt = other.offsetAmt;
        this.concurrentAmt = other.concurrentAmt;
        this.value = other.value;
        this.remark = other.remark;
        this.row = other.row;
        this.col = other.col;
        this.version = other.version;
        this.auxiliaryInfo = other.auxiliaryInfo;
        this.dirty = other.dirty;
        this.editable = other.editable;
        this.effectFlag = other.effectFlag;
        this.mainTable = other.mainTable;
        this.smartGelFlag = other.smartGelFlag;
        // A null collection in the source becomes an empty one here, so a copy always has these
        // three non-null.
        this.sourceIdList = other.sourceIdList == null ? new ArrayList<>() : new ArrayList<>(other.sourceIdList);
        this.auxiliaryValMap = other.auxiliaryValMap == null ? new HashMap<>() : new HashMap<>(other.auxiliaryValMap);
        this.metricValMap = other.metricValMap == null ? new HashMap<>() : new HashMap<>(other.metricValMap);
    }

    /**
     * Read by getConcurrentAmt and addConcurrentAmt through nvl, so an unset value counts as zero.
     */
    private BigDecimal concurrentAmt;

    private static BigDecimal nvl(BigDecimal amt) {
        return amt == null ? BigDecimal.ZERO : amt;
    }

    /**
     * The member of the dimension of the given type (and, for a detail dimension, of the given
     * detail type), or null when the data has no such dimension.
     */
    @SuppressWarnings("unchecked")
    public <T> T getDimValByDimType(DimensionType dimType, DetailDimType detailDimType) {
        // Linear scan in which the first dimension of the asked type wins and its member at the
        // same index is returned; a null detailDimType matches any detail type. For example, if
        // the first dimension of the asked type sits at index 1, dimValList.get(1) comes back. The
        // cast is unchecked, so a wrong T fails with ClassCastException only where the caller uses
        // the result.
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim dim = dimList.get(i);
            if (dim.getDimType() == dimType && (detailDimType == null || dim.getDetailDimType() == detailDimType)) {
                return (T) dimValList.get(i);
            }
        }
        return null;
    }

    /**
     * Ignores the detail type, so when several dimensions share a type, the first one listed wins.
     */
    public <T> T getDimValByDimType(DimensionType dimType) {
        return getDimValByDimType(dimType, null);
    }

    public Object getDimValByDimensionId(Long dimensionId) {
        for (int i = 0; i < dimList.size(); i++) {
            // Objects.equals lets a null id match a dimension whose id is null, instead of
            // throwing.
            if (Objects.equals(dimList.get(i).getDimensionId(), dimensionId)) {
                return dimValList.get(i);
            }
        }
        return null;
    }

    public void putAuxiliaryVal(Long dimensionId, String val) {
        // A later put for the same dimension replaces the earlier value.
        auxiliaryValMap.put(dimensionId, val);
    }

    public String getAuxiliaryVal(Long dimensionId) {
        return auxiliaryValMap.get(dimensionId);
    }

    public void putMetricVal(Long metricId, Object val) {
        metricValMap.put(metricId, val);
    }

    public BigDecimal getBigDecimalValueByMetric(Long metricId) {
        // A missing metric reads as zero, and any type other than BigDecimal goes through
        // toString. An Integer 5 gives 5, while a non-numeric string throws NumberFormatException.
        Object val = metricValMap.get(metricId);
        if (val == null) {
            return BigDecimal.ZERO;
        }
        return val instanceof BigDecimal ? (BigDecimal) val : new BigDecimal(val.toString());
    }

    /**
     * The cell value as an amount; no value is zero.
     */
    public BigDecimal getBigDecimalValue() {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Uses the same conversion as for metrics: a Double 1.5 becomes "1.5" and then 1.5.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /**
     * Sets the cell value; null becomes zero.
     */
    public void setBigDecimalValueOrDefault(Object val) {
        // Unlike setValue, this always stores a BigDecimal, converting other types through
        // toString.
        if (val == null) {
            this.value = BigDecimal.ZERO;
        } else {
            this.value = val instanceof BigDecimal ? (BigDecimal) val : new BigDecimal(val.toString());
        }
    }

    /**
     * The plan amount left after the amounts occupied and executed.
     */
    public BigDecimal getAvailableAmt() {
        // There is no lower bound. Plan 100, lock 30 and no act give 100 - 30 - 0 = 70, while plan
        // 100, lock 80 and act 40 give -20.
        return nvl(planAmt).subtract(nvl(lockAmt)).subtract(nvl(actAmt));
    }

    /**
     * An execution amount, kept in yuan, in the amount unit of this report data.
     */
    public BigDecimal getReportActAmount(BigDecimal amount) {
        // With no unit or the unit ONE, the amount is returned as given, even when it is null. Any
        // other unit hands the conversion to AmountUnitUtils.convertAmt from ONE to this unit.
        if (amountUnit == null || amountUnit == AmountUnit.ONE) {
            return amount;
        }
        return AmountUnitUtils.convertAmt(AmountUnit.ONE, amountUnit, amount);
    }

    public BigDecimal getConcurrentAmt() {
        return nvl(concurrentAmt);
    }

    public void addConcurrentAmt(BigDecimal amt) {
        // Adding null adds nothing, and the field is non-null afterwards; the add methods below
        // follow the same rule.
        this.concurrentAmt = nvl(concurrentAmt).add(nvl(amt));
    }

    public void addPlanAmt(BigDecimal amt) {
        this.planAmt = nvl(planAmt).add(nvl(amt));
    }

    public void addOriginalPlanAmt(BigDecimal amt) {
        this.originalPlanAmt = nvl(originalPlanAmt).add(nvl(amt));
    }

    public void addReportPlanAmt(BigDecimal amt) {
        this.reportPlanAmt = nvl(reportPlanAmt).add(nvl(amt));
    }

    public void addPlanReferenceAmt(BigDecimal amt) {
        this.planReferenceAmt = nvl(planReferenceAmt).add(nvl(amt));
    }

    public void addActAmt(BigDecimal amt) {
        this.actAmt = nvl(actAmt).add(nvl(amt));
    }

    public void addLockAmt(BigDecimal amt) {
        this.lockAmt = nvl(lockAmt).add(nvl(amt));
    }

    /**
     * Adds the amounts of the given report data to this one.
     */
    public void add(ReportData other) {
        // Only these six amounts are summed, so offsetAmt, the hold amounts, concurrentAmt and
        // value stay as they were. For example, a plan of 10 plus another cell's unset plan gives
        // 10.
        addPlanAmt(other.getPlanAmt());
        addOriginalPlanAmt(other.getOriginalPlanAmt());
        addReportPlanAmt(other.getReportPlanAmt());
        addPlanReferenceAmt(other.getPlanReferenceAmt());
        addActAmt(other.getActAmt());
        addLockAmt(other.getLockAmt());
    }

    /**
     * Sets every amount to zero.
     */
    public void clearAmt() {
        // The hold amounts and concurrentAmt are left unchanged, while value is also reset to
        // zero.
        this.planAmt = BigDecimal.ZERO;
        this.originalPlanAmt = BigDecimal.ZERO;
        this.reportPlanAmt = BigDecimal.ZERO;
        this.planReferenceAmt = BigDecimal.ZERO;
        this.actAmt = BigDecimal.ZERO;
        this.lockAmt = BigDecimal.ZERO;
        this.offsetAmt = BigDecimal.ZERO;
        this.value = BigDecimal.ZERO;
    }

    public void putAllMetricVal(Map<Long, Object> metricValues) {
        // Metric ids already present are overwritten by the incoming values.
        metricValMap.putAll(metricValues);
    }

    public BigDecimal getActAmt() {
        return actAmt;
    }

    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Map<Long, String> getAuxiliaryValMap() {
        // Returns the live map rather than a copy, so changes made through it change this cell.
        return auxiliaryValMap;
    }

    /**
     * Passing null makes putAuxiliaryVal and getAuxiliaryVal throw NullPointerException.
     */
    public void setAuxiliaryValMap(Map<Long, String> auxiliaryValMap) {
        this.auxiliaryValMap = auxiliaryValMap;
    }

    public Integer getCol() {
        return col;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public List<TemplateDim> getDimList() {
        return dimList;
    }

    public void setDimList(List<TemplateDim> dimList) {
        this.dimList = dimList;
    }

    public List<Object> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<Object> dimValList) {
        this.dimValList = dimValList;
    }

    /**
     * Unlike getActAmt and getLockAmt, both hold amounts read as zero when unset.
     */
    public BigDecimal getHoldActAmt() {
        return nvl(holdActAmt);
    }

    public void setHoldActAmt(BigDecimal holdActAmt) {
        this.holdActAmt = holdActAmt;
    }

    public BigDecimal getHoldLockAmt() {
        return nvl(holdLockAmt);
    }

    public void setHoldLockAmt(BigDecimal holdLockAmt) {
        this.holdLockAmt = holdLockAmt;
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

    public BigDecimal getOffsetAmt() {
        return offsetAmt;
    }

    public void setOffsetAmt(BigDecimal offsetAmt) {
        this.offsetAmt = offsetAmt;
    }

    public BigDecimal getOriginalPlanAmt() {
        return originalPlanAmt;
    }

    public void setOriginalPlanAmt(BigDecimal originalPlanAmt) {
        this.originalPlanAmt = originalPlanAmt;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    public BigDecimal getPlanReferenceAmt() {
        return planReferenceAmt;
    }

    public void setPlanReferenceAmt(BigDecimal planReferenceAmt) {
        this.planReferenceAmt = planReferenceAmt;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public BigDecimal getReportPlanAmt() {
        return reportPlanAmt;
    }

    public void setReportPlanAmt(BigDecimal reportPlanAmt) {
        this.reportPlanAmt = reportPlanAmt;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public List<Long> getSourceIdList() {
        return sourceIdList;
    }

    /**
     * Stored as given; only the copy constructor makes an independent list.
     */
    public void setSourceIdList(List<Long> sourceIdList) {
        this.sourceIdList = sourceIdList;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public boolean isAuxiliaryInfo() {
        return auxiliaryInfo;
    }

    public void setAuxiliaryInfo(boolean auxiliaryInfo) {
        this.auxiliaryInfo = auxiliaryInfo;
    }

    public Boolean isDirty() {
        return dirty;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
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

    public void setDataType(ReportDataType dataType) {
        this.dataType = dataType;
    }

    public void setLinkedReportId(Long linkedReportId) {
        this.linkedReportId = linkedReportId;
    }

    public void setSmartGelFlag(boolean smartGelFlag) {
        this.smartGelFlag = smartGelFlag;
    }

    /**
     * Returns the live map, so callers writing into it change this cell's metric values.
     */
    public Map<Long, Object> getMetricValMap() {
        return metricValMap;
    }
}

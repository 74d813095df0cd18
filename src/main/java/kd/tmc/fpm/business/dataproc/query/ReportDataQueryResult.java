/*
 * Carries one queried report data row: its report and period ids, dimension lists, a raw cell
 * value, a set of amounts, and a map from metric member id to value. The copy constructor makes a
 * row whose lists and maps can be extended without touching the source, and merge folds another
 * row's non-null amounts and all of its metric values into this one. The metric map is created
 * with the object and never replaced, so it is never null.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * One report data row read by a report data query: its dimensions, amounts and metric values.
 */
public class ReportDataQueryResult {

    /** the main entry id of the report data */
    private Long id;
    private Long reportId;
    private Long systemId;
    private Long reportPeriodId;
    private Integer version;
    /**
     * Primitive, so false until set, while row, col and smartGelFlag stay null until set.
     */
    private boolean mainTable;
    private AmountUnit amountUnit;
    private Integer row;
    private Integer col;
    private ReportStatus reportStatus;
    private Boolean smartGelFlag;
    private boolean auxiliaryInfo;
    /** ids of the source documents of the data */
    private List<Long> sourceIdList;
    /**
     * The three dimension lists are copied into new lists by the copy constructor but are not
     * touched by merge, so a merged row keeps its own dimensions.
     */
    private List<TemplateDim> dimList;
    private List<Long> dimIdList;
    private List<Object> dimValList;
    /**
     * Copied into a new HashMap by the copy constructor and, like sourceIdList, not merged.
     */
    private Map<Long, String> auxiliaryValMap;
    /**
     * Held as any type; getBigDecimalValue converts it on each call, and merge leaves it as it is.
     */
    private Object value;
    /**
     * merge replaces each of these amounts with the other row's whenever that one is non-null, so
     * an amount stays null only while neither this row nor any row merged into it has set it.
     */
    private BigDecimal applyPlanAmt;
    private BigDecimal planAmt;
    private BigDecimal offsetAmt;
    private BigDecimal actAmt;
    private BigDecimal lockAmt;
    private BigDecimal holdActAmt;
    private BigDecimal holdLockAmt;
    private BigDecimal reportPlanAmt;
    private BigDecimal originalPlanAmt;
    private BigDecimal planReferenceAmt;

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

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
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

    public Integer getRow() {
        return row;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public Integer getCol() {
        return col;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public Boolean getSmartGelFlag() {
        return smartGelFlag;
    }

    public void setSmartGelFlag(Boolean smartGelFlag) {
        this.smartGelFlag = smartGelFlag;
    }

    public boolean isAuxiliaryInfo() {
        return auxiliaryInfo;
    }

    public void setAuxiliaryInfo(boolean auxiliaryInfo) {
        this.auxiliaryInfo = auxiliaryInfo;
    }

    public List<Long> getSourceIdList() {
        return sourceIdList;
    }

    public void setSourceIdList(List<Long> sourceIdList) {
        this.sourceIdList = sourceIdList;
    }

    public List<TemplateDim> getDimList() {
        return dimList;
    }

    public void setDimList(List<TemplateDim> dimList) {
        this.dimList = dimList;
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

    public Map<Long, String> getAuxiliaryValMap() {
        return auxiliaryValMap;
    }

    public void setAuxiliaryValMap(Map<Long, String> auxiliaryValMap) {
        this.auxiliaryValMap = auxiliaryValMap;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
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

    public BigDecimal getOffsetAmt() {
        return offsetAmt;
    }

    public void setOffsetAmt(BigDecimal offsetAmt) {
        this.offsetAmt = offsetAmt;
    }

    public BigDecimal getActAmt() {
        return actAmt;
    }

    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    public BigDecimal getHoldActAmt() {
        return holdActAmt;
    }

    public void setHoldActAmt(BigDecimal holdActAmt) {
        this.holdActAmt = holdActAmt;
    }

    public BigDecimal getHoldLockAmt() {
        return holdLockAmt;
    }

    public void setHoldLockAmt(BigDecimal holdLockAmt) {
        this.holdLockAmt = holdLockAmt;
    }

    public BigDecimal getReportPlanAmt() {
        return reportPlanAmt;
    }

    public void setReportPlanAmt(BigDecimal reportPlanAmt) {
        this.reportPlanAmt = reportPlanAmt;
    }

    public BigDecimal getOriginalPlanAmt() {
        return originalPlanAmt;
    }

    public void setOriginalPlanAmt(BigDecimal originalPlanAmt) {
        this.originalPlanAmt = originalPlanAmt;
    }

    public BigDecimal getPlanReferenceAmt() {
        return planReferenceAmt;
    }

    public void setPlanReferenceAmt(BigDecimal planReferenceAmt) {
        this.planReferenceAmt = planReferenceAmt;
    }

   /** metric member id to its value */
   private Map<Long, Object> metricValMap = new HashMap<>(8);

   /**
    * Needed because the copy constructor exists; every field but metricValMap and the primitives
    * starts null.
    */
   public ReportDataQueryResult() {
   }

   /**
    * A copy of the result; its dimension lists and maps are copies too, so they can be extended.
    */
   public ReportDataQueryResult(ReportDataQueryResult origin) {
       // Ids, flags, the raw value and the amounts are shared by reference; the amounts are
       // immutable BigDecimals, so sharing them needs no copy.
       this.id = origin.id;
       this.reportId = origin.reportId;
       this.systemId = origin.systemId;
       this.reportPeriodId = origin.reportPeriodId;
       this.version = origin.version;
       this.mainTable = origin.mainTable;
       this.amountUnit = origin.amountUnit;
       this.row = origin.row;
       this.col = origin.col;
       this.reportStatus = origin.reportStatus;
       this.smartGelFlag = origin.smartGelFlag;
       this.auxiliaryInfo = origin.auxiliaryInfo;
       // Each list and map becomes a new one holding the same elements, so adding to the copy's
       // dimIdList leaves the origin's unchanged, while a TemplateDim inside dimList is still the
       // same object in both; a null stays null.
       this.sourceIdList = origin.sourceIdList == null ? null : new ArrayList<>(origin.sourceIdList);
       this.dimList = origin.dimList == null ? null : new ArrayList<>(origin.dimList);
       this.dimIdList = origin.dimIdList == null ? null : new ArrayList<>(origin.dimIdList);
       this.dimValList = origin.dimValList == null ? null : new ArrayList<>(origin.dimValList);
       this.auxiliaryValMap = origin.auxiliaryValMap == null ? null : new HashMap<>(origin.auxiliaryValMap);
       this.value = origin.value;
       this.applyPlanAmt = origin.applyPlanAmt;
       this.planAmt = origin.planAmt;
       this.offsetAmt = origin.offsetAmt;
       this.actAmt = origin.actAmt;
       this.lockAmt = origin.lockAmt;
       this.holdActAmt = origin.holdActAmt;
       this.holdLockAmt = origin.holdLockAmt;
       this.reportPlanAmt = origin.reportPlanAmt;
       this.originalPlanAmt = origin.originalPlanAmt;
       this.planReferenceAmt = origin.planReferenceAmt;
       // No null check, as the origin's metricValMap is never null.
       this.metricValMap = new HashMap<>(origin.metricValMap);
   }

   /**
    * Returns the live map, so changes made through it show in this row and in what a later merge
    * copies from it.
    */
   public Map<Long, Object> getMetricValMap() {
       return metricValMap;
   }

   /**
    * A second value for the same metric member id replaces the first.
    */
   public void putMetricVal(Long metricMemberId, Object metricValue) {
       metricValMap.put(metricMemberId, metricValue);
   }

   /**
    * The value as a decimal; null when there is no value.
    */
   public BigDecimal getBigDecimalValue() {
       // null and BigDecimal need no conversion; the cast of null gives null.
       if (value == null || value instanceof BigDecimal) {
           return (BigDecimal) value;
       }
       // Other types go through their text, so an Integer 12 becomes 12 and a Double 0.1 becomes
       // exactly 0.1 rather than its binary expansion; text that is not a number throws
       // NumberFormatException.
       return new BigDecimal(value.toString());
   }

   /**
    * Takes in the metric values of another result of the same dimension members and period: the
    * amounts set there and its metric value map.
    */
   public void merge(ReportDataQueryResult other) {
       // Per amount, the other row's value wins when non-null, else this row's stays. Example:
       // this planAmt 100 and actAmt null, other planAmt null and actAmt 30 give planAmt 100 and
       // actAmt 30; if both have planAmt set, the other's replaces this one's. Ids, dimensions,
       // value and source ids are left alone.
       applyPlanAmt = other.applyPlanAmt != null ? other.applyPlanAmt : applyPlanAmt;
       planAmt = other.planAmt != null ? other.planAmt : planAmt;
       offsetAmt = other.offsetAmt != null ? other.offsetAmt : offsetAmt;
       actAmt = other.actAmt != null ? other.actAmt : actAmt;
       lockAmt = other.lockAmt != null ? other.lockAmt : lockAmt;
       holdActAmt = other.holdActAmt != null ? other.holdActAmt : holdActAmt;
       holdLockAmt = other.holdLockAmt != null ? other.holdLockAmt : holdLockAmt;
       reportPlanAmt = other.reportPlanAmt != null ? other.reportPlanAmt : reportPlanAmt;
       originalPlanAmt = other.originalPlanAmt != null ? other.originalPlanAmt : originalPlanAmt;
       planReferenceAmt = other.planReferenceAmt != null ? other.planReferenceAmt : planReferenceAmt;
       // putAll replaces this row's value for any metric id the other map also holds, even with
       // null, since HashMap keeps null values.
       metricValMap.putAll(other.metricValMap);
   }
}

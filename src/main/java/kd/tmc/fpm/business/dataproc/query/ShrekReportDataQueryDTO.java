/*
 * Holds the conditions of a report data query as a mutable bean: each setter stores the value it
 * is given, with no checks or copying, so any list or set handed in is the same object the getter
 * later returns. The index pairing of dimIdList and dimValIdList is not checked here, so callers
 * must keep both lists the same length and in the same order.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.List;
import java.util.Set;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * Conditions of a report data query on the multidimensional cube of a funds-plan system.
 */
public class ShrekReportDataQueryDTO {

    /**
     * The system whose cube is queried; it stays null until set.
     */
    private FundPlanSystem system;
    /** dimensions queried, paired by index with dimValIdList */
    private List<Dimension> dimIdList;
    /** the member ids queried of each dimension */
    private List<List<Object>> dimValIdList;
    /** dimensions whose None member is queried too */
    private Set<Long> queryAllDimensionIds;
    /** dimensions not queried are limited to their None member instead of their Root */
    private boolean queryAllDimData;
    /**
     * Boxed, so it stays null until set, and null is distinct from false for any reader that tests
     * it.
     */
    private Boolean effectFlag;
    /**
     * Independent of effectFlag; neither setter touches the other field.
     */
    private List<String> effectFlags;
    /**
     * Boxed like effectFlag, so an unset value reads as null, not false.
     */
    private Boolean mainTable;
    private List<String> amountUnitList;
    /**
     * A single period id is held beside the period list below, and nothing here keeps the two
     * consistent.
     */
    private Long reportPeriodId;
    private List<Long> reportPeriodList;
    /**
     * Primitive, so it reads false when never set, unlike the boxed flags above.
     */
    private boolean dynamicCalculate;

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public List<Dimension> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<Dimension> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<List<Object>> getDimValIdList() {
        return dimValIdList;
    }

    public void setDimValIdList(List<List<Object>> dimValIdList) {
        this.dimValIdList = dimValIdList;
    }

    public Set<Long> getQueryAllDimensionIds() {
        return queryAllDimensionIds;
    }

    public void setQueryAllDimensionIds(Set<Long> queryAllDimensionIds) {
        this.queryAllDimensionIds = queryAllDimensionIds;
    }

    public boolean isQueryAllDimData() {
        return queryAllDimData;
    }

    public void setQueryAllDimData(boolean queryAllDimData) {
        this.queryAllDimData = queryAllDimData;
    }

    public Boolean getEffectFlag() {
        return effectFlag;
    }

    public void setEffectFlag(Boolean effectFlag) {
        this.effectFlag = effectFlag;
    }

    public List<String> getEffectFlags() {
        return effectFlags;
    }

    public void setEffectFlags(List<String> effectFlags) {
        this.effectFlags = effectFlags;
    }

    public Boolean getMainTable() {
        return mainTable;
    }

    public void setMainTable(Boolean mainTable) {
        this.mainTable = mainTable;
    }

    public List<String> getAmountUnitList() {
        return amountUnitList;
    }

    public void setAmountUnitList(List<String> amountUnitList) {
        this.amountUnitList = amountUnitList;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public List<Long> getReportPeriodList() {
        return reportPeriodList;
    }

    public void setReportPeriodList(List<Long> reportPeriodList) {
        this.reportPeriodList = reportPeriodList;
    }

    public boolean isDynamicCalculate() {
        return dynamicCalculate;
    }

    public void setDynamicCalculate(boolean dynamicCalculate) {
        this.dynamicCalculate = dynamicCalculate;
    }
}

/*
 * Serializable bundle that wraps an approved amount record with the context it is handled in. That
 * context is a fund plan system, an enable flag, a map of currency id lists, sub-organization ids,
 * a custom dimension sequence map, evaluation report data, a summary plan parameter config and a
 * summary plan report. Every object and collection is held by reference exactly as it was set.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.EvalReportData;
import kd.tmc.fpm.business.domain.model.report.Report;

/**
 * An approved amount record with what its approval needs: the system, configuration, summary report and currency mapping.
 */
public class ApprovedAmountRecordMore implements Serializable {
    /**
     * Keyed by a Long currency id, with a list of Long currency ids as each value; the map is held
     * by reference and can be null until set.
     */
    private Map<Long, List<Long>> currencyListMap;
    private FundPlanSystem fundPlanSystem;
    /**
     * The wrapped record is stored by reference, so changes made through getRecord() change the
     * same ApprovedAmountRecord that was set.
     */
    private ApprovedAmountRecord record;
    /**
     * Primitive boolean, so it reads as false until setEnable(true) is called.
     */
    private boolean enable;
    private List<Long> allSubOrgIds;
    /**
     * Keyed by Long ids with Integer values; the map is held by reference and is not checked here.
     */
    private Map<Long, Integer> customDimSeqMap;
    private List<EvalReportData> reportDataList;
    private SumPlanParamConfig sumPlanParamConfig;
    private Report sumPlanReport;

    public Map<Long, List<Long>> getCurrencyListMap() {
        return currencyListMap;
    }

    public void setCurrencyListMap(Map<Long, List<Long>> currencyListMap) {
        this.currencyListMap = currencyListMap;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    public ApprovedAmountRecord getRecord() {
        return record;
    }

    public void setRecord(ApprovedAmountRecord record) {
        this.record = record;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setAllSubOrgIds(List<Long> allSubOrgIds) {
        this.allSubOrgIds = allSubOrgIds;
    }

    public void setCustomDimSeqMap(Map<Long, Integer> customDimSeqMap) {
        this.customDimSeqMap = customDimSeqMap;
    }

    public void setReportDataList(List<EvalReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public void setSumPlanParamConfig(SumPlanParamConfig sumPlanParamConfig) {
        this.sumPlanParamConfig = sumPlanParamConfig;
    }

    public void setSumPlanReport(Report sumPlanReport) {
        this.sumPlanReport = sumPlanReport;
    }
}

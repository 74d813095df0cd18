/*
 * Working state gathered for one control execution parameter while an available balance is
 * computed. The constructor takes the system, the period and a copied dimension bean from the
 * parameter. Later steps attach the control strategy and its detail, the index, the control
 * dimensions and the overage flag. Matched report data is collected without duplicate ids, and
 * available amounts are summed into a running total that starts at zero.
 */
package kd.tmc.fpm.business.dataproc.openapi.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class BalanceQueryDetailInfo {

    // 体系
    private Long systemId;
    // 期间
    private Long reportPeriodId;
    // 匹配到的数据
    private List<ReportData> matchedReportDataList;
    // 可用金额
    private BigDecimal availableAmt;
    // 维度信息
    private DimensionInfoBean dimensionInfoBean;
    // 管控维度信息
    private DimensionInfoBean controlDimensionInfoBean;
    // 管控参数
    private ControlExecuteParam controlExecuteParam;
    // 管控策略
    private ControlStrategy controlStrategy;
    // 指标数值索引
    private QueryIndexInfo<Long, ReportData> queryIndexInfo;
    // 数据ID集合（数据去重）
    private final Set<Long> reportDataIds;
    // 完整父科目
    private Long completeParentSubjectId;
    // 匹配的管控策略明细
    private ControlStrategyDetail controlStrategyDetail;
    // 是否已超计划可用额度
    private boolean overage;

    /**
     * The parameter, its report data and its dimension bean must all be non-null, because the
     * constructor dereferences each of them.
     */
    public BalanceQueryDetailInfo(ControlExecuteParam controlExecuteParam) {
        this.controlExecuteParam = controlExecuteParam;
        ReportData reportData = controlExecuteParam.getReportData();
        this.systemId = reportData.getSystemId();
        this.reportPeriodId = reportData.getReportPeriodId();
        // Starts at zero so updateAvailableAmt can add to it without a null check.
        this.availableAmt = BigDecimal.ZERO;
        this.matchedReportDataList = new ArrayList<>(16);
        this.dimensionInfoBean = controlExecuteParam.getDimensionInfoBean().copy();
        this.reportDataIds = new HashSet<>(8);
    }

    public boolean isOverage() {
        return overage;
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

    public List<ReportData> getMatchedReportDataList() {
        return matchedReportDataList;
    }

    public void setMatchedReportDataList(List<ReportData> matchedReportDataList) {
        this.matchedReportDataList = matchedReportDataList;
    }

    public BigDecimal getAvailableAmt() {
        return availableAmt;
    }

    public void setAvailableAmt(BigDecimal availableAmt) {
        this.availableAmt = availableAmt;
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
        this.dimensionInfoBean = dimensionInfoBean;
    }

    /**
     * Org, subject and report type are not stored here. They are read from the current parameter,
     * so setControlExecuteParam changes them, while system and period keep the values taken at
     * construction.
     */
    public Long getReportOrgId() {
        return controlExecuteParam.getReportOrgId();
    }

    public Long getSubjectId() {
        return controlExecuteParam.getSubjectId();
    }

    public ControlExecuteParam getControlExecuteParam() {
        return controlExecuteParam;
    }

    public void setControlExecuteParam(ControlExecuteParam controlExecuteParam) {
        this.controlExecuteParam = controlExecuteParam;
    }

    public Long getReportTypeId() {
        return controlExecuteParam.getReportTypeId();
    }

    public ControlStrategy getControlStrategy() {
        return controlStrategy;
    }

    public void setControlStrategy(ControlStrategy controlStrategy) {
        this.controlStrategy = controlStrategy;
    }

    /**
     * Adds the report data only when its id is new, and the returned flag tells the caller which
     * case applied; adding rows with ids 7, 9, 7 keeps two rows and returns true, true, false.
     */
    public boolean addMatchedReportData(ReportData reportData) {
        boolean result;
        // The assignment keeps Set.add's result, which is false for an id already present, so this
        // method never puts the same id in the list twice.
        if (result = reportDataIds.add(reportData.getId())) {
            this.matchedReportDataList.add(reportData);
        }
        return result;
    }

    /**
     * Accumulates rather than replaces: from zero, calls with 100 and then -30 leave 70, and a
     * null argument throws.
     */
    public void updateAvailableAmt(BigDecimal availableAmt) {
        this.availableAmt = this.availableAmt.add(availableAmt);
    }

    public QueryIndexInfo<Long, ReportData> getQueryIndexInfo() {
        return queryIndexInfo;
    }

    public void setQueryIndexInfo(QueryIndexInfo<Long, ReportData> queryIndexInfo) {
        this.queryIndexInfo = queryIndexInfo;
    }

    /**
     * Any strategy that has been set counts, and its contents are not checked.
     */
    public boolean hasControlStrategy() {
        return Objects.nonNull(controlStrategy);
    }

    public Long getCompleteParentSubjectId() {
        return completeParentSubjectId;
    }

    public void setCompleteParentSubjectId(Long completeParentSubjectId) {
        this.completeParentSubjectId = completeParentSubjectId;
    }

    public ControlStrategyDetail getControlStrategyDetail() {
        return controlStrategyDetail;
    }

    public void setControlStrategyDetail(ControlStrategyDetail controlStrategyDetail) {
        this.controlStrategyDetail = controlStrategyDetail;
    }

    /**
     * Builds a fresh list: the parameter's matched same report data followed by the parameter's
     * own report data. Callers may modify it without touching the parameter's list; with two
     * matched rows the result has three, with the parameter's own row last.
     */
    public List<ReportData> getMatchedSameReportDataAll() {
        List<ReportData> matchedSameReportDataList = controlExecuteParam.getMatchedSameReportDataList();
        List<ReportData> reportDataList = new ArrayList<>(matchedSameReportDataList);
        reportDataList.add(controlExecuteParam.getReportData());
        return reportDataList;
    }

    public DimensionInfoBean getControlDimensionInfoBean() {
        return controlDimensionInfoBean;
    }

    public void setControlDimensionInfoBean(DimensionInfoBean controlDimensionInfoBean) {
        this.controlDimensionInfoBean = controlDimensionInfoBean;
    }

    public void setOverage(boolean overage) {
        this.overage = overage;
    }

}

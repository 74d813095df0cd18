/*
 * Recomputes control consumption for the report data linked to a set of changed source report
 * data. The constructor stores the source list and the diff amounts. When the source list is not
 * empty, it also builds the id set and gets an IRelateReportDataManager from the factory.
 * getReCalculateDagControlAmountCache then resets the related data, seeds the source rows with
 * their lock and act diffs, lets the manager recalculate through its DAG, and returns a new
 * ControlAmountCache filled with the results.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.control.factory.RelateReportDataManagerFactory;

/**
 * 数据关联过程中处理数据变更的类
 */
public class RelateReportDataDiffManager {

    private List<ReportData> sourceReportData;
    private Set<Long> sourceReportDataIds;
    private List<ControlAmountCache.AmountInfo> amountInfoList;
    /**
     * True only when the source list is not empty. Otherwise the id set and the manager stay null,
     * and the getter returns an empty cache before touching them.
     */
    private boolean needCalculate;

    private IRelateReportDataManager relateReportDataManager;

    public RelateReportDataDiffManager(List<ReportData> sourceReportData, List<ControlAmountCache.AmountInfo> amountInfoList){
        this(sourceReportData,amountInfoList,null);
    }
    public RelateReportDataDiffManager(List<ReportData> sourceReportData, List<ControlAmountCache.AmountInfo> amountInfoList,
                                       IRelateReportDataManager relateReportDataManager){
        this.sourceReportData = sourceReportData;
        this.amountInfoList = amountInfoList;
        if (EmptyUtil.isEmpty(sourceReportData)){
            return;
        }
        sourceReportDataIds = sourceReportData.stream().map(ReportData::getId).collect(Collectors.toSet());
        // The manager passed in may be null when the two-argument constructor was used; the
        // factory receives it together with the source data.
        this.relateReportDataManager = RelateReportDataManagerFactory.getUpdateRelateReportDataManager(sourceReportData,relateReportDataManager);
        needCalculate = true;
    }

    /**
     * @Description 根据传入的变更数据重新计算关联数据，返回变更后的控制耗用金额
     */
    public ControlAmountCache getReCalculateDagControlAmountCache() {
        ControlAmountCache controlAmountCache = new ControlAmountCache();
        if (!needCalculate){
            return controlAmountCache;
        }
        // resetData also inits the new cache for each system before the recalculation writes into
        // it.
        List<ReportData> reportDataList = resetData(controlAmountCache);
        List<ReportData> updatedReportDataList = relateReportDataManager.reCalculateRelateDataByDAGAndCompletionIndex(reportDataList);
        for (ReportData updatedReportData : updatedReportDataList) {
            // Each recalculated row's held act and lock amounts are written into the cache under
            // its id.
            controlAmountCache.updateActAmount(updatedReportData.getId(),updatedReportData.getHoldActAmt());
            controlAmountCache.updateLockAmount(updatedReportData.getId(),updatedReportData.getHoldLockAmt());
        }
        return controlAmountCache;
    }

    private List<ReportData> resetData(ControlAmountCache controlAmountCache) {
        //重置已耗用数据
        List<ReportData> relateReportDataListBySource = relateReportDataManager.getRelateReportDataListBySourceCanDiff(sourceReportData);
        // The sources are appended to the list returned by the manager, so that list is changed in
        // place and may hold a row twice.
        relateReportDataListBySource.addAll(sourceReportData);
        relateReportDataListBySource.stream().collect(Collectors.groupingBy(ReportData::getSystemId)).entrySet()
                .forEach(entry-> controlAmountCache.init(entry.getValue(),entry.getKey()));
        Map<Long, ControlAmountCache.AmountInfo> amountInfoMap = amountInfoList.stream()
                .collect(Collectors.toMap(ControlAmountCache.AmountInfo::getReportDataId, Function.identity(), (a, b)  -> a));
        Set<Long> distinct = new HashSet<>(relateReportDataListBySource.size());
        for (ReportData reportData : relateReportDataListBySource) {
            // Each id is reset only once, even when it appears twice in the list.
            if (!distinct.add(reportData.getId())){
                continue;
            }
            BigDecimal planAmt = reportData.getPlanAmt();
            // The plan amount is saved and restored around clearAmt, so the plan stays while the
            // other amounts start again from zero.
            reportData.clearAmt();
            reportData.setPlanAmt(planAmt);
            Long reportDataId = reportData.getId();
            // Related rows stay at zero. Only source rows with a matching AmountInfo get the diffs
            // as held amounts; a lock diff of 200 becomes holdLockAmt 200.
            if (!sourceReportDataIds.contains(reportDataId)) {
                continue;
            }
            ControlAmountCache.AmountInfo amountInfo = amountInfoMap.get(reportDataId);
            if (EmptyUtil.isEmpty(amountInfo)) {
                continue;
            }
            reportData.setHoldLockAmt(amountInfo.getLockDiffAmt());
            reportData.setHoldActAmt(amountInfo.getActDiffAmt());
        }
        return relateReportDataListBySource;
    }
}

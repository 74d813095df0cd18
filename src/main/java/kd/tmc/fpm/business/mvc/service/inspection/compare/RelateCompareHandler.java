/*
 * Takes the report data related to the matched rows, notes the stored lock and actual amounts of
 * each related row, and puts the control-side amounts on the matched rows for the time of a
 * recalculation. The matched rows get their own amounts back in a finally block. Each related
 * row's recalculated amounts are then compared with its stored ones, a raw error is added for each
 * difference, and the stored amounts are put back. The chain is passed on in every case.
 */
package kd.tmc.fpm.business.mvc.service.inspection.compare;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.enums.InspectionCompareType;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.control.factory.RelateReportDataManagerFactory;

/**
 * Recalculates the related report data (e.g. summary rows) of the matched rows from the
 * control-side amounts and records one raw error per related row whose stored amount differs.
 */
public class RelateCompareHandler extends AbstractCompareHandler {

    @Override
    public void doHandle(InspectChainContext context, InspectHandlerChain chain) {
        // With no matched data the comparison is skipped, but the chain still goes on below.
        if (!isSkip(context)) {
            doCompare(context);
        }
        // Called after the comparison, so later handlers see the errors added here.
        chain.doHandle(context);
    }

    private void doCompare(InspectChainContext context) {
        List<ReportData> matchedList = context.getMatchedReportDataList();
        // The manager is picked from the matched list, and the same manager finds and recalculates
        // the related data.
        IRelateReportDataManager relateReportDataManager = RelateReportDataManagerFactory.getRelateReportDataManager(matchedList);
        List<ReportData> relateReportDataList = relateReportDataManager.getRelateReportDataListBySourceCanDiff(matchedList);
        // Nothing related means nothing to compare, and no amounts are changed.
        if (relateReportDataList.isEmpty()) {
            return;
        }
        // 记录关联数据在库中的额度，重算会直接修改这些对象
        Map<Long, BigDecimal[]> storedAmtMap = new HashMap<>(relateReportDataList.size());
        for (ReportData relateRD : relateReportDataList) {
            storedAmtMap.put(relateRD.getId(), new BigDecimal[]{relateRD.getLockAmt(), relateRD.getActAmt()});
        }
        // 以控制侧金额作为被调数据的额度进行重算，重算后还原
        Map<Long, BigDecimal[]> matchedAmtMap = new HashMap<>(matchedList.size());
        Map<Long, ControlAmountCache.AmountInfo> amountInfoMap = context.getAmountInfoMap();
        for (ReportData matchedRD : matchedList) {
            ControlAmountCache.AmountInfo amountInfo = amountInfoMap.get(matchedRD.getId());
            // A matched row without a control-side amount keeps its own amounts in the
            // recalculation and is not put in matchedAmtMap, so the restore skips it.
            if (amountInfo == null) {
                continue;
            }
            matchedAmtMap.put(matchedRD.getId(), new BigDecimal[]{matchedRD.getLockAmt(), matchedRD.getActAmt()});
            matchedRD.setLockAmt(amountInfo.getLockDiffAmt());
            matchedRD.setActAmt(amountInfo.getActDiffAmt());
        }
        List<ReportData> calculateList = new ArrayList<>(relateReportDataList);
        // Related and matched rows are recalculated together, so the related totals are built from
        // the substituted matched amounts.
        calculateList.addAll(matchedList);
        List<ReportData> recalculatedList;
        try {
            recalculatedList = relateReportDataManager.reCalculateRelateDataByDAGAndCompletionIndex(calculateList);
        } finally {
            // Runs even if the recalculation throws, so the matched rows never keep the
            // control-side amounts.
            for (ReportData matchedRD : matchedList) {
                BigDecimal[] amounts = matchedAmtMap.get(matchedRD.getId());
                if (amounts != null) {
                    matchedRD.setLockAmt(amounts[0]);
                    matchedRD.setActAmt(amounts[1]);
                }
            }
        }
        for (ReportData relateRD : recalculatedList) {
            BigDecimal[] stored = storedAmtMap.get(relateRD.getId());
            // 只比对关联数据，被调数据已由底层比对处理
            if (stored == null) {
                continue;
            }
            // Index 0 of the saved amounts is the lock amount, compared as pre-occupy; index 1 is
            // the actual amount, compared as actual occupy.
            compareAndRecord(context, relateRD, InspectionCompareType.PRE_OCCUPY.getDesc(), stored[0], relateRD.getLockAmt());
            compareAndRecord(context, relateRD, InspectionCompareType.ACTUAL_OCCUPY.getDesc(), stored[1], relateRD.getActAmt());
            // 还原为库中额度，后续只使用其维度信息
            relateRD.setLockAmt(stored[0]);
            relateRD.setActAmt(stored[1]);
        }
    }

    private void compareAndRecord(InspectChainContext context, ReportData relateRD, String compareTypeDesc,
                                  BigDecimal storedAmt, BigDecimal calculatedAmt) {
        // compareTo ignores scale, so 1.0 and 1.00 count as equal.
        if (storedAmt.compareTo(calculatedAmt) == 0) {
            return;
        }
        // Any single mismatch marks the whole run as EXCEPTION.
        context.setExecResult(InspectionExecResult.EXCEPTION);
        // Amounts are rounded HALF_EVEN to 12 places and trimmed, e.g. 123.4567890123456 shows as
        // 123.456789012346 and 100.500 as 100.5.
        String errorInfo = String.format(ResManager.loadKDString("关联计划表%1$s额度%2$s；按执行记录重算额度%3$s",
                        "AmountConsistencyInspectService_1", "tmc-fpm-business"),
                compareTypeDesc,
                storedAmt.setScale(12, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString(),
                calculatedAmt.setScale(12, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString());
        context.getRawErrorInfoList().add(new InspectChainContext.RawErrorInfo(relateRD, errorInfo));
    }
}

/*
 * Compares each matched report data's lock and actual amounts with the totals held for it in the
 * context's amount info map, which are labelled in the message as totals of the execute records.
 * Any mismatch marks the run as an exception and adds one raw error per differing amount type.
 * DataPackageHandler later turns those raw errors into log entries. The context is passed on to
 * the next handler whether or not the comparison ran.
 */
package kd.tmc.fpm.business.mvc.service.inspection.compare;

import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.enums.InspectionCompareType;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class BottomCompareHandler extends AbstractCompareHandler{


    @Override
    public void doHandle(InspectChainContext context, InspectHandlerChain chain) {
        if(!isSkip(context)) {
            doCompare(context);
        }
        // Called even when skipped, so later handlers in the chain still run.
        chain.doHandle(context);
    }
    /**
     * 执行比对
     */
    private void doCompare(InspectChainContext context) {
        List<ReportData> matchedList = context.getMatchedReportDataList();
        for(ReportData matchedRD : matchedList){
            Map<Long, ControlAmountCache.AmountInfo> amountInfoMap = context.getAmountInfoMap();
            // Report data with no entry in the amount info map are not compared and produce no
            // error.
            if(!amountInfoMap.containsKey(matchedRD.getId())){
                continue;
            }
            doCompareAndRecord(matchedRD, context);
        }
    }
    /**
     * 比对并记录错误信息
     * @param matchedRD 被比对的计划表
     * @param context
     */
    private void doCompareAndRecord(ReportData matchedRD, InspectChainContext context) {
        ControlAmountCache.AmountInfo amountInfo = context.getAmountInfoMap().get(matchedRD.getId());
        // compareTo ignores scale, so 10.0 and 10.00 count as equal.
        boolean lockAmtIsEq = amountInfo.getLockDiffAmt().compareTo(matchedRD.getLockAmt()) == 0;
        boolean actAmtIsEq = amountInfo.getActDiffAmt().compareTo(matchedRD.getActAmt()) == 0;
        if(lockAmtIsEq && actAmtIsEq){
            return;
        }
        // DataPackageHandler only packages raw errors when the result is EXCEPTION, so this flag
        // must be set before any raw error is added.
        context.setExecResult(InspectionExecResult.EXCEPTION);
        // 数据不一致
        // 预占
        if (!lockAmtIsEq) {
            // A cell differing in both amounts yields two raw errors, one for pre-occupy and one
            // for actual occupy.
            context.getRawErrorInfoList().add(new InspectChainContext.RawErrorInfo(matchedRD,
                    getErrorInfo(InspectionCompareType.PRE_OCCUPY.getDesc(), matchedRD, amountInfo)));
        }
        // 实占
        if (!actAmtIsEq) {
            context.getRawErrorInfoList().add(new InspectChainContext.RawErrorInfo(matchedRD,
                    getErrorInfo(InspectionCompareType.ACTUAL_OCCUPY.getDesc(), matchedRD, amountInfo)));
        }
    }
    /**
     * 获取报错计划表示信息
     */
    private String getErrorInfo(String compareTypeDesc, ReportData matchedRD, ControlAmountCache.AmountInfo amountInfo) {
        // The amount pair is chosen by matching the description text. Each amount is rounded to 12
        // decimals with HALF_EVEN and trailing zeros are stripped, so 100.50 prints as 100.5 and
        // 200.00 as 200.
        if (InspectionCompareType.PRE_OCCUPY.getDesc().equals(compareTypeDesc)) {
            return String.format(ResManager.loadKDString("计划表%1$s额度%2$s；执行记录合计额度%3$s",
                    "AmountConsistencyInspectService_0", "tmc-fpm-business"),
                    compareTypeDesc,
                    matchedRD.getLockAmt().setScale(12, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString(),
                    amountInfo.getLockDiffAmt().setScale(12, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString());
        } else {
            return String.format(ResManager.loadKDString("计划表%1$s额度%2$s；执行记录合计额度%3$s",
                    "AmountConsistencyInspectService_0", "tmc-fpm-business"),
                    compareTypeDesc,
                    matchedRD.getActAmt().setScale(12, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString(),
                    amountInfo.getActDiffAmt().setScale(12, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString());
        }
    }
}

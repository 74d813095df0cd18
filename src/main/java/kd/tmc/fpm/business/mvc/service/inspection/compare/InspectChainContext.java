/*
 * Holds what the comparison handlers read, fixed at construction: the log, the matched report
 * data, the control-side amounts and the system, along with the result and the error list that
 * handlers write. Handlers mark a mismatch by setting execResult to EXCEPTION and appending a
 * RawErrorInfo; nothing here sets the result back to SUCCESS.
 */
package kd.tmc.fpm.business.mvc.service.inspection.compare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 比对处理器链共享的上下文：一张被调报表的计划数据与控制侧金额
 */
public class InspectChainContext {

    private final AmtConsistencyLog log;

    private final List<ReportData> matchedReportDataList;

    /**
     * key: 被调报表数据id
     */
    private final Map<Long, ControlAmountCache.AmountInfo> amountInfoMap;

    private final FundPlanSystem system;

    /**
     * Stays SUCCESS unless some handler reports a mismatch.
     */
    private InspectionExecResult execResult = InspectionExecResult.SUCCESS;

    /**
     * Created empty with the context and handed out by its getter, so handlers append to this very
     * list.
     */
    private final List<RawErrorInfo> rawErrorInfoList = new ArrayList<>(16);

    public InspectChainContext(AmtConsistencyLog log, List<ReportData> matchedReportDataList,
                               Map<Long, ControlAmountCache.AmountInfo> amountInfoMap, FundPlanSystem system) {
        this.log = log;
        // The list is kept as passed in, so changes a caller makes to it are seen by the handlers.
        this.matchedReportDataList = matchedReportDataList;
        this.amountInfoMap = amountInfoMap;
        this.system = system;
    }

    public AmtConsistencyLog getLog() {
        return log;
    }

    public List<ReportData> getMatchedReportDataList() {
        return matchedReportDataList;
    }

    /**
     * Returns the map held by the context; a matched row with no entry has no control-side amount.
     */
    public Map<Long, ControlAmountCache.AmountInfo> getAmountInfoMap() {
        return amountInfoMap;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public InspectionExecResult getExecResult() {
        return execResult;
    }

    public void setExecResult(InspectionExecResult execResult) {
        this.execResult = execResult;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<RawErrorInfo> getRawErrorInfoList() {
        return rawErrorInfoList;
    }

    /**
     * 比对出的一条不一致数据
     */
    public static class RawErrorInfo {

        /**
         * Holds the report data the error belongs to; RelateCompareHandler stores related rows
         * here, not matched ones.
         */
        private final ReportData matchedRD;

        private final String errorInfo;

        public RawErrorInfo(ReportData matchedRD, String errorInfo) {
            this.matchedRD = matchedRD;
            this.errorInfo = errorInfo;
        }

        public ReportData getMatchedRD() {
            return matchedRD;
        }

        public String getErrorInfo() {
            return errorInfo;
        }
    }
}

package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * The amounts of report data during a control run: the amounts read and the changes made since, by report data id.
 */
public class ControlAmountCache implements Serializable {
    /**
     * A LinkedHashMap, so getAllData and getUpdateData list data in the order they were first
     * registered.
     */
    private Map<Long, AmountInfo> amountInfoMap = new LinkedHashMap<>();

    /**
     * Registers the report data with their current amounts; data already in the cache keep
     * their cached amounts.
     */
    public void init(List<ReportData> reportDataList, Long systemId) {
        if (reportDataList == null) {
            return;
        }
        for (ReportData reportData : reportDataList) {
            init(reportData, systemId);
        }
    }

    public void init(ReportData reportData, Long systemId) {
        // The first registration wins. A later init for the same id keeps the earlier amounts,
        // systemId and changes. A null element fails on getId.
        amountInfoMap.computeIfAbsent(reportData.getId(), id -> new AmountInfo(reportData, systemId));
    }

    /**
     * Registers the report data matched by the execute records of the trace.
     */
    public void init(ControlTraceInfo controlTraceInfo) {
        // A trace without execute records registers nothing.
        if (controlTraceInfo.getExecuteRecordList() == null) {
            return;
        }
        for (PlanExecuteRecord planExecuteRecord : controlTraceInfo.getExecuteRecordList()) {
            init(planExecuteRecord.getMatchedReportDataList(), planExecuteRecord.getSystemId());
        }
    }

    /**
     * The id must already be registered by init, or this throws NullPointerException. The amount
     * is added to the change, so a negative amount takes some back. Example: lock 100, then +30
     * and -10, gives a change of 20 and getLockAmt 120.
     */
    public void updateLockAmount(Long reportDataId, BigDecimal amount) {
        AmountInfo amountInfo = amountInfoMap.get(reportDataId);
        amountInfo.lockDiffAmt = amountInfo.lockDiffAmt.add(amount);
    }

    /**
     * Same rule as updateLockAmount: the id must be registered, and the amount is added to the
     * executed change.
     */
    public void updateActAmount(Long reportDataId, BigDecimal amount) {
        AmountInfo amountInfo = amountInfoMap.get(reportDataId);
        amountInfo.actDiffAmt = amountInfo.actDiffAmt.add(amount);
    }

    /**
     * The lock amount taken in the cache and not yet written to the report data, which the
     * available amount of the data is reduced by.
     */
    public BigDecimal getAvailableLockAmt(Long reportDataId) {
        return amountInfoMap.get(reportDataId).lockDiffAmt;
    }

    /**
     * The executed amount taken in the cache and not yet written to the report data.
     */
    public BigDecimal getAvailableActAmt(Long reportDataId) {
        return amountInfoMap.get(reportDataId).actDiffAmt;
    }

    public List<AmountInfo> getAllData() {
        return new ArrayList<>(amountInfoMap.values());
    }

    /**
     * The data whose lock or executed amount was changed.
     */
    public List<AmountInfo> getUpdateData() {
        // signum rather than equals, so a change of 0.00 from +5.00 and -5.00 counts as no change.
        // BigDecimal equals would see scale 2 as unlike ZERO.
        return amountInfoMap.values().stream()
                .filter(a -> a.lockDiffAmt.signum() != 0 || a.actDiffAmt.signum() != 0)
                .collect(Collectors.toList());
    }

    public ControlAmountCache copy() {
        ControlAmountCache copy = new ControlAmountCache();
        // Each AmountInfo is copied, so changes made through the copy leave this cache untouched.
        // The BigDecimal values are immutable and can be shared.
        amountInfoMap.forEach((id, info) -> copy.amountInfoMap.put(id, info.copy()));
        return copy;
    }

    public static class AmountInfo implements Serializable {
        /**
         * Kept fixed so serialized caches still read back after field changes that stay
         * compatible.
         */
        private static final long serialVersionUID = 1L;

        private Long reportDataId;
        private Long reportId;
        private Long systemId;
        private BigDecimal planAmt;
        private BigDecimal lockAmt;
        private BigDecimal actAmt;
        /**
         * Start at zero so the adds never meet null.
         */
        private BigDecimal lockDiffAmt = BigDecimal.ZERO;
        private BigDecimal actDiffAmt = BigDecimal.ZERO;

        /**
         * Only for copy, which sets every field itself.
         */
        private AmountInfo() {
        }

        AmountInfo(ReportData reportData, Long systemId) {
            this.reportDataId = reportData.getId();
            this.reportId = reportData.getReportId();
            this.systemId = systemId;
            // A null amount on the report data is read as zero, so the totals below never add
            // null.
            this.planAmt = nvl(reportData.getPlanAmt());
            this.lockAmt = nvl(reportData.getLockAmt());
            this.actAmt = nvl(reportData.getActAmt());
        }

        private static BigDecimal nvl(BigDecimal amt) {
            return amt == null ? BigDecimal.ZERO : amt;
        }

        AmountInfo copy() {
            AmountInfo copy = new AmountInfo();
            copy.reportDataId = reportDataId;
            copy.reportId = reportId;
            copy.systemId = systemId;
            copy.planAmt = planAmt;
            copy.lockAmt = lockAmt;
            copy.actAmt = actAmt;
            copy.lockDiffAmt = lockDiffAmt;
            copy.actDiffAmt = actDiffAmt;
            return copy;
        }

        public Long getReportDataId() {
            return reportDataId;
        }

        public Long getReportId() {
            return reportId;
        }

        public Long getSystemId() {
            return systemId;
        }

        /**
         * The locked amount with the cached change.
         */
        public BigDecimal getLockAmt() {
            return lockAmt.add(lockDiffAmt);
        }

        /**
         * The executed amount with the cached change.
         */
        public BigDecimal getActAmt() {
            return actAmt.add(actDiffAmt);
        }

        public BigDecimal getLockDiffAmt() {
            return lockDiffAmt;
        }

        public BigDecimal getActDiffAmt() {
            return actDiffAmt;
        }
    }
}

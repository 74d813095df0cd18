/*
 * Accumulates, per report data id, the lock and actual execute amounts a control request adds, and
 * records which report each report data belongs to. Amounts enter either directly through the add
 * methods or from a ControlAmountCache entry through updateByAmountInfo, which passes on only that
 * entry's non-zero changes. Instances are created through newInstance with their operation type.
 * clear empties all three maps but keeps the id, request id, status and operation type.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.ControlRequestStatus;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;

/**
 * The execute amounts one control request puts on report data, so that concurrent requests can take them into account.
 */
public class ControlRequestUpdateInfo implements Serializable {
    private Long id;
    private Long requestId;
    private ControlRequestStatus controlStatus;
    private PlanExecuteOpType planExecuteOpType;

    /**
     * Insertion-ordered maps keep report data ids in the order they were first added, so
     * getReportDataIds iterates in that order.
     */
    private final Map<Long, BigDecimal> lockExecuteAmtMap = new LinkedHashMap<>();
    private final Map<Long, BigDecimal> factExecuteAmtMap = new LinkedHashMap<>();
    private final Map<Long, Long> reportDataReportMap = new LinkedHashMap<>();

    public static ControlRequestUpdateInfo newInstance(PlanExecuteOpType planExecuteOpType) {
        ControlRequestUpdateInfo info = new ControlRequestUpdateInfo();
        info.planExecuteOpType = planExecuteOpType;
        return info;
    }

    public void addLockExecuteAmt(Long reportDataId, Long reportId, BigDecimal amount) {
        // The report id is written on every add, so a later add for the same report data replaces
        // the earlier report id.
        reportDataReportMap.put(reportDataId, reportId);
        // merge sums repeated amounts for one id: adding 100 and then -30 for the same report data
        // leaves 70, and the first add simply stores its amount.
        lockExecuteAmtMap.merge(reportDataId, amount, BigDecimal::add);
    }

    public void addFactExecuteAmt(Long reportDataId, Long reportId, BigDecimal amount) {
        reportDataReportMap.put(reportDataId, reportId);
        factExecuteAmtMap.merge(reportDataId, amount, BigDecimal::add);
    }

    public BigDecimal getLockExecuteAmt(Long reportDataId) {
        // Returns zero rather than null for report data that has no lock amount recorded.
        return lockExecuteAmtMap.getOrDefault(reportDataId, BigDecimal.ZERO);
    }

    public BigDecimal getFactExecuteAmt(Long reportDataId) {
        return factExecuteAmtMap.getOrDefault(reportDataId, BigDecimal.ZERO);
    }

    public Set<Long> getReportDataIds() {
        return reportDataReportMap.keySet();
    }

    /**
     * The report of the given report data.
     */
    public Long getReportId(Long reportDataId) {
        return reportDataReportMap.get(reportDataId);
    }

    /**
     * Records the changes of the cached amounts of one report data.
     */
    public void updateByAmountInfo(ControlAmountCache.AmountInfo amountInfo) {
        if (amountInfo.getLockDiffAmt().signum() != 0) {
            addLockExecuteAmt(amountInfo.getReportDataId(), amountInfo.getReportId(), amountInfo.getLockDiffAmt());
        }
        if (amountInfo.getActDiffAmt().signum() != 0) {
            addFactExecuteAmt(amountInfo.getReportDataId(), amountInfo.getReportId(), amountInfo.getActDiffAmt());
        }
    }

    public void clear() {
        lockExecuteAmtMap.clear();
        factExecuteAmtMap.clear();
        reportDataReportMap.clear();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public void setControlStatus(ControlRequestStatus controlStatus) {
        this.controlStatus = controlStatus;
    }

    public PlanExecuteOpType getPlanExecuteOpType() {
        return planExecuteOpType;
    }
}

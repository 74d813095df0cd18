package kd.tmc.fpm.business.domain.model.report;

import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;

/**
 * An analysis report of the funds position, with the balance at the start of the period.
 */
public class PositionAnalysisReport extends AnalysisReport {
    /**
     * Null until set; the getter returns the same object, so changes to it show in this report.
     */
    private PeriodStartBalance periodStartBalance;

    private static final long serialVersionUID = 1L;

    public PeriodStartBalance getPeriodStartBalance() {
        return periodStartBalance;
    }

    public void setPeriodStartBalance(PeriodStartBalance periodStartBalance) {
        this.periodStartBalance = periodStartBalance;
    }
}

package kd.tmc.fpm.business.spread.datamanager;

import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.spread.datamanager.impl.SpreadPlanChangeDataReceiver;
import kd.tmc.fpm.business.spread.datamanager.impl.SpreadReportDataReceiver;

/**
 * Gives the receiver that takes the sheet's data back into a report or a plan change report.
 */
public class ReportDataReceiverFactory {

    /**
     * Only static factory methods; not to be instantiated.
     */
    private ReportDataReceiverFactory() {
    }

    /**
     * Each call gives a new receiver bound to the given report.
     */
    public static ISpreadDataReceiver createReportDataReceiver(Report report) {
        return new SpreadReportDataReceiver(report);
    }

    /**
     * Plan change reports have a receiver of their own.
     */
    public static ISpreadDataReceiver createPlanChangeDataReceiver(PlanChangeReport planChangeReport) {
        return new SpreadPlanChangeDataReceiver(planChangeReport);
    }
}

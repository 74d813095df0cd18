/*
 * Maps a metric type to one amount field of a report data and turns an unset amount into zero.
 * Subclasses override getVal and reuse nvl.
 */
package kd.tmc.fpm.business.spread.generator.actions.service;

import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * The amount of a report data that a metric column shows (no metric: the plan
 * amount); an amount not set counts as zero.
 */
public class ReportDataGetValService {

    public BigDecimal getVal(ReportData reportData, TemplateMetricType metricType) {
        if (metricType == null) {
            return nvl(reportData.getPlanAmt());
        }
        switch (metricType) {
            case PLANREFERENCEAMT:
                return nvl(reportData.getPlanReferenceAmt());
            case LOCKAMT:
                return nvl(reportData.getLockAmt());
            case ACTMAT:
                return nvl(reportData.getActAmt());
            case REPORTPLANAMT:
                return nvl(reportData.getReportPlanAmt());
            case ORIGINALPLANAMT:
                return nvl(reportData.getOriginalPlanAmt());
            case AVAILABLEAMT:
                return nvl(reportData.getAvailableAmt());
            case EXECUTEAMT:
                // Execute amount is plan minus actual, each unset one counting as zero: plan 100
                // and actual 30 give 70, while an unset plan and actual 30 give -30.
                return nvl(reportData.getPlanAmt()).subtract(nvl(reportData.getActAmt()));
            // Metric types not listed fall back to the plan amount, as a null metric does.
            default:
                return nvl(reportData.getPlanAmt());
        }
    }

    protected static BigDecimal nvl(BigDecimal amt) {
        return amt == null ? BigDecimal.ZERO : amt;
    }
}

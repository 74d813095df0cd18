package kd.tmc.fpm.business.spread.generator.actions.service;

import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * A cell without a metric shows the plan reference amount taken from the
 * reference version, or the plan amount when there is none.
 */
public class ReportDataSmartValVerService extends ReportDataGetValService {

    @Override
    public BigDecimal getVal(ReportData reportData, TemplateMetricType metricType) {
        // A reference amount of zero is still used; only null falls through, and metric columns
        // always go to the parent.
        if (metricType == null && reportData.getPlanReferenceAmt() != null) {
            return reportData.getPlanReferenceAmt();
        }
        return super.getVal(reportData, metricType);
    }
}

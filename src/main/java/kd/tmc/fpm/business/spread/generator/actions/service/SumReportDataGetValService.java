package kd.tmc.fpm.business.spread.generator.actions.service;

import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * As the report's, except that an approved amount not yet set is the reported
 * amount.
 */
public class SumReportDataGetValService extends ReportDataGetValService {

    @Override
    public BigDecimal getVal(ReportData reportData, TemplateMetricType metricType) {
        // Only an unset ORIGINALPLANAMT is replaced, by the reported plan amount, which is itself
        // zero when unset.
        if (metricType == TemplateMetricType.ORIGINALPLANAMT && reportData.getOriginalPlanAmt() == null) {
            return nvl(reportData.getReportPlanAmt());
        }
        return super.getVal(reportData, metricType);
    }
}

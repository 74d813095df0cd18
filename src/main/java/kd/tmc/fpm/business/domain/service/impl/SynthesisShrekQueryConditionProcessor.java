/*
 * Before each search, copies the period ids chosen in the analysis header into the query's report
 * period filter, so a synthesis query reads only those periods. The header is kept from
 * construction and read again on every call.
 */
package kd.tmc.fpm.business.domain.service.impl;

import kd.tmc.fpm.business.dataproc.query.ShrekReportDataQueryDTO;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;

/**
 * Narrows a multidimensional synthesis query to the report periods chosen in the header.
 */
public class SynthesisShrekQueryConditionProcessor implements QueryConditionProcessor<ShrekReportDataQueryDTO> {

    private final AnalysisHeader header;

    public SynthesisShrekQueryConditionProcessor(AnalysisHeader header) {
        this.header = header;
    }

    @Override
    public void beforeSearch(ShrekReportDataQueryDTO queryCondition) {
        queryCondition.setReportPeriodList(header.getPeriodId());
    }
}

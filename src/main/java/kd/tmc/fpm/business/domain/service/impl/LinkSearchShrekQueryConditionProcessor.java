/*
 * Before a query runs, sets the query's report period to the header's first period id. The
 * header's period list must not be empty.
 */
package kd.tmc.fpm.business.domain.service.impl;

import kd.tmc.fpm.business.dataproc.query.ShrekReportDataQueryDTO;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;

public class LinkSearchShrekQueryConditionProcessor
        implements QueryConditionProcessor<ShrekReportDataQueryDTO> {

    private AnalysisHeader header;

    public LinkSearchShrekQueryConditionProcessor(AnalysisHeader analysisHeader) {
        this.header = analysisHeader;
    }

    @Override
    public void beforeSearch(ShrekReportDataQueryDTO shrekReportDataQueryDTO) {
        // Any later period ids in the header are not passed to the query.
        shrekReportDataQueryDTO.setReportPeriodId(this.header.getPeriodId().get(0));
    }
}

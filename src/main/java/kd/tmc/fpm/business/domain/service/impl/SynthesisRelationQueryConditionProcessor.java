package kd.tmc.fpm.business.domain.service.impl;

import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;

/**
 * Narrows a relational synthesis query to the report periods, report statuses and bill states
 * chosen in the header, and to the table type of the analysis template.
 */
public class SynthesisRelationQueryConditionProcessor implements QueryConditionProcessor<ReportDataQueryObject> {

    private final AnalysisHeader header;

    private final ReportTemplate analysisTemplate;

    public SynthesisRelationQueryConditionProcessor(AnalysisHeader header, ReportTemplate analysisTemplate) {
        this.header = header;
        this.analysisTemplate = analysisTemplate;
    }

    @Override
    public void beforeSearch(ReportDataQueryObject queryCondition) {
        // Replaces any report periods set before; the header lists are passed on as given.
        queryCondition.setReportPeriodIds(header.getPeriodId());
        queryCondition.setReportStatuss(header.getReportStatusList());
        queryCondition.setBillStateList(header.getBillStateList());
        // detail templates read sub table data, the others main table data
        queryCondition.setMainTable(!analysisTemplate.getTemplateType().isDetail());
    }
}

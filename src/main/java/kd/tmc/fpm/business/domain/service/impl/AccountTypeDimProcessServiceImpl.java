/*
 * Fills in a virtual flow dimension for queried report data. For each item, it looks up the
 * subject member in the report's subject-to-flow map and appends the template's account-type
 * dimension together with the flow member found. It works in place on the given list. When the
 * template has no account-type dimension, nothing is changed.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IVirtualDimMemberProcessService;

/**
 * Virtual subject flow dimension: adds to each report data the flow member (inflow or outflow) of
 * its subject.
 */
public class AccountTypeDimProcessServiceImpl implements IVirtualDimMemberProcessService {

    private final AnalysisReport analysisReport;

    public AccountTypeDimProcessServiceImpl(AnalysisReport analysisReport) {
        this.analysisReport = analysisReport;
    }

    @Override
    public void processVirtualDimMember(List<ReportData> reportDataList) {
        // Only the first account-type dimension of the template is used.
        Optional<TemplateDim> accountTypeDim = analysisReport.getTemplate().getAllTemplateDim().stream()
                .filter(templateDim -> templateDim.getDimType() == DimensionType.ACCOUNTTYPE)
                .findFirst();
        if (!accountTypeDim.isPresent()) {
            return;
        }
        TemplateDim accountTypeTplDim = accountTypeDim.get();
        Map<Long, Long> subjectFlowMap = analysisReport.getSubjectMapSubjectFlowDimMap();
        for (ReportData reportData : reportDataList) {
            // Data that already carries the flow member is left as it is.
            if (Objects.nonNull(reportData.getDimValByDimensionId(accountTypeTplDim.getDimensionId()))) {
                continue;
            }
            Object subjectId = reportData.getDimValByDimType(DimensionType.SUBJECTS);
            // The subject value may be any object, so its text is parsed as a Long, and text that
            // is not a number makes Long.valueOf throw. For example, subject 1001 mapped to flow 2
            // yields member 2, while a subject missing from the map yields null and the item is
            // skipped.
            Long flowMemberId = Objects.isNull(subjectId) ? null : subjectFlowMap.get(Long.valueOf(subjectId.toString()));
            if (Objects.isNull(flowMemberId)) {
                continue;
            }
            // The dimension and its value are appended together, so both lists keep the pair at
            // the same index.
            reportData.getDimList().add(accountTypeTplDim);
            reportData.getDimValList().add(flowMemberId);
        }
    }
}

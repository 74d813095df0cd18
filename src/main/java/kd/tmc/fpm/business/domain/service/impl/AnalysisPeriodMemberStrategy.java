package kd.tmc.fpm.business.domain.service.impl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.ArrayList;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;

/**
 * Period members of an analysis report: its chosen periods, with their child periods when detail
 * report types are included; other dimensions give null and go to the next strategy.
 */
public class AnalysisPeriodMemberStrategy implements IDimensionMemberStrategy {

    private final AnalysisReport analysisReport;

    public AnalysisPeriodMemberStrategy(AnalysisReport analysisReport) {
        this.analysisReport = analysisReport;
    }

    @Override
    public List<?> getMemberScope(Dimension dimension, TemplateDim templateDim) {
        // The template scope is not used here; periods come only from the report.
        if (!dimension.getDimType().isPeriodDim()) {
            return null;
        }
        // Insertion-ordered set: each period's children come before the period itself, and a child
        // shared by two chosen periods appears once.
        Set<Long> periodIds = new LinkedHashSet<>(16);
        for (PeriodMember periodMember : analysisReport.getPeriodMemberList()) {
            if (analysisReport.isContainDetailReportType()) {
                periodMember.getAllChildMember().stream().map(DimMember::getId).forEach(periodIds::add);
            }
            periodIds.add(periodMember.getId());
        }
        return new ArrayList<>(periodIds);
    }
}

/*
 * Answers member scopes from a fixed report. Org-type dimensions get the ids of the report's
 * company members, and period-type dimensions get all of the report's period member ids. The
 * template dimension is not read.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;

/**
 * Member scope taken from a report: its report orgs and all its periods; other dimensions go to the
 * next strategy.
 */
public class ReportDimensionMemberStrategy implements IDimensionMemberStrategy {

    private final Report report;

    public ReportDimensionMemberStrategy(Report report) {
        this.report = report;
    }

    @Override
    public List<?> getMemberScope(Dimension dimension, TemplateDim templateDim) {
        if (dimension.getDimType().isOrgDim()) {
            return report.getCompanyMemberList().stream().map(DimMember::getId).collect(Collectors.toList());
        }
        if (dimension.getDimType().isPeriodDim()) {
            // Wrapped in a new ArrayList, so changes to the returned list do not reach the
            // report's own collection.
            return new ArrayList<>(report.getAllPeriodMemberIds());
        }
        // Null for every other dimension type, so the next strategy supplies the scope.
        return null;
    }
}

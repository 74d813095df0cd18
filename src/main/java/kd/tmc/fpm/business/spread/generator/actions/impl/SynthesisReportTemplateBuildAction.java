package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.Arrays;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;

/**
 * The report template, with subjects and then orgs shown level by level.
 */
public class SynthesisReportTemplateBuildAction extends ReportTemplateBuildV2Action {

    public SynthesisReportTemplateBuildAction(FundPlanSystem system, ReportDataSource report) {
        // The list order puts subjects before orgs, and both are shown level by level.
        super(system, report, Arrays.asList(DimensionType.SUBJECTS, DimensionType.ORG));
    }
}

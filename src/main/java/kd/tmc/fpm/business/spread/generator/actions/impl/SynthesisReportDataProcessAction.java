/*
 * Chooses between the synthesis detail action and the fixed data action once, in the constructor,
 * then hands every execute call to that chosen action.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

/**
 * The detail action for a detail template, else the fixed one.
 */
public class SynthesisReportDataProcessAction implements IReportDataProcessAction {

    private final IReportDataProcessAction action;

    public SynthesisReportDataProcessAction(FundPlanSystem system, ReportDataSource report) {
        // The template type is read only here; any type other than DETAIL, null included, gets the
        // fixed action.
        this.action = report.getTemplate().getTemplateType() == TemplateType.DETAIL
                ? new SynthesisReportDataProcessDetailAction(system, report)
                : new ReportDataProcessFixAction(system, report);
    }

    @Override
    public void execute(ReportModel reportModel) {
        action.execute(reportModel);
    }
}

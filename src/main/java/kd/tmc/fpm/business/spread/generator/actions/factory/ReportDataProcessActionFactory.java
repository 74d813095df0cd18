package kd.tmc.fpm.business.spread.generator.actions.factory;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessDetailAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessFixAction;

/**
 * Picks the data process action for a report's template type.
 */
public class ReportDataProcessActionFactory {

    /**
     * Static use only.
     */
    private ReportDataProcessActionFactory() {
    }

    /**
     * @return the detail action for a detail template, else the fixed one
     */
    public static IReportDataProcessAction getReportDataProcessAction(ReportDataSource report, FundPlanSystem system) {
        // Only DETAIL gets the detail action. Every other template type, null included, gets the
        // fixed action.
        if (report.getTemplate().getTemplateType() == TemplateType.DETAIL) {
            return new ReportDataProcessDetailAction(system, report);
        }
        return new ReportDataProcessFixAction(system, report);
    }
}

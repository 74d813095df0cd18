/*
 * Fills every computed model of a report model from one report source. The copy strategy is picked
 * once per run from the template type. A non-detail template uses the fixed split strategy and
 * never reads metricVal. A detail template uses the detail strategy, which gets a value service
 * only when metricVal is set.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.service.DetailReportDataToCalcValStrategy;
import kd.tmc.fpm.business.spread.generator.actions.service.FixReportDataToCalcValSplitStrategy;
import kd.tmc.fpm.business.spread.generator.actions.service.IReportDataToCalcValStrategy;
import kd.tmc.fpm.business.spread.generator.actions.service.ReportDataGetValService;
import kd.tmc.fpm.business.spread.generator.actions.service.SumReportDataGetValService;

/**
 * Puts the report's data into every computed model, by the detail or the fixed
 * strategy of its template; with metricVal the metric columns of a detail report show their
 * metric's amount.
 */
public class ReportDataProcessV2Action implements IReportDataProcessAction {

    private final FundPlanSystem system;

    private final ReportDataSource report;

    /**
     * Read only for detail templates; a fixed template ignores it.
     */
    private final boolean metricVal;

    public ReportDataProcessV2Action(FundPlanSystem system, ReportDataSource report, boolean metricVal) {
        this.system = system;
        this.report = report;
        this.metricVal = metricVal;
    }

    @Override
    public void execute(ReportModel reportModel) {
        // One strategy instance serves all the computed models of this run.
        IReportDataToCalcValStrategy strategy = createStrategy();
        for (ReportCalcModel reportCalcModel : reportModel.getReportCalcModelList()) {
            strategy.transfer(report, reportCalcModel);
        }
    }

    /**
     * With metricVal false the detail strategy gets a null value service.
     */
    private IReportDataToCalcValStrategy createStrategy() {
        if (report.getTemplate().getTemplateType() != TemplateType.DETAIL) {
            return new FixReportDataToCalcValSplitStrategy(system);
        }
        ReportDataGetValService getValService = null;
        if (metricVal) {
            // A SumPlanReport reads ORIGINALPLANAMT from the reported amount while the original
            // amount is unset; any other source uses the base service.
            getValService = report instanceof SumPlanReport ? new SumReportDataGetValService() : new ReportDataGetValService();
        }
        return new DetailReportDataToCalcValStrategy(system, getValService);
    }
}

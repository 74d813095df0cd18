/*
 * Base of a chain of generators in which each step wraps an inner generator and shares its fund
 * plan system. The default generateReport only forwards the list inward. Subclasses call it first
 * and then work on the same list, so the innermost step runs first.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.generator.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateResult;
import kd.tmc.fpm.business.mvc.service.report.generate.generator.IReportGenerator;

public abstract class AbstractReportGenerator implements IReportGenerator {
    private IReportGenerator reportGenerator;
    protected FundPlanSystem fundPlanSystem;

    public AbstractReportGenerator(FundPlanSystem fundPlanSystem, IReportGenerator reportGenerator) {
        this.reportGenerator = reportGenerator;
        this.fundPlanSystem = fundPlanSystem;
    }

    /**
     * Wraps the given generator and reuses its fund plan system, so this step's own work runs
     * after that generator returns.
     */
    public AbstractReportGenerator(AbstractReportGenerator abstractReportGenerator) {
        this(abstractReportGenerator.fundPlanSystem, abstractReportGenerator);
    }

    public AbstractReportGenerator(FundPlanSystem fundPlanSystem) {
        this(fundPlanSystem, null);
    }

    @Override
    public ReportGenerateResult generateReport(List<ReportGenerateInfo> reportGenerateInfoList) {
        // A step built without an inner generator cannot delegate, so a subclass built that way
        // must override this method without calling super.
        if (reportGenerator == null) {
            throw new UnsupportedOperationException();
        }
        return reportGenerator.generateReport(reportGenerateInfoList);
    }
}

/*
 * Gives a report generator for a fund plan system; every call builds a new
 * SumPlanReportGeneratorImpl for that system, so no other generator type is picked here.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.factory;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.service.report.generate.generator.IReportGenerator;
import kd.tmc.fpm.business.mvc.service.report.generate.generator.impl.SumPlanReportGeneratorImpl;

/**
 * 报表生成器工厂
 *
 */
public class ReportGeneratorFactory {

    /**
     * 生成报表生成器
     * @param fundPlanSystem 体系对象
     * @return 报表生成器
     */
    public static IReportGenerator getReportGenerator(FundPlanSystem fundPlanSystem) {
        return new SumPlanReportGeneratorImpl(fundPlanSystem);
    }
}

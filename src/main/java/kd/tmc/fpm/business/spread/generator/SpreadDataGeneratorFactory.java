/*
 * Supplies a new ReportSpreadDataGenerator on each call, behind its interface, from a static
 * method of a class that cannot be instantiated.
 */
package kd.tmc.fpm.business.spread.generator;

import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.business.spread.generator.report.ReportSpreadDataGenerator;

/**
 * Gives the generator of a report's sheet data.
 */
public class SpreadDataGeneratorFactory {

    private SpreadDataGeneratorFactory() {
    }

    public static IReportSpreadDataGenerator createReportDataGenerator() {
        return new ReportSpreadDataGenerator();
    }
}

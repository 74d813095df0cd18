/*
 * Pairs a report data record with a coefficient and a formula string. The two-argument constructor
 * sets the coefficient to 100 through the shared static constant, which getHundred also exposes.
 */
package kd.tmc.fpm.business.dataproc.openapi.model;

import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.model.report.ReportData;

public class AvailableReportData {

    private ReportData reportData;
    private BigDecimal coefficient;
    /**
     * BigDecimal is immutable, so sharing this one instance across objects and through getHundred
     * cannot change its value.
     */
    private static final BigDecimal hundred = new BigDecimal(100);
    private String formula;

    public AvailableReportData(ReportData reportData, String formula) {
        this(reportData, hundred, formula);
    }

    public AvailableReportData(ReportData reportData, BigDecimal coefficient, String formula) {
        this.reportData = reportData;
        this.coefficient = coefficient;
        this.formula = formula;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public BigDecimal getCoefficient() {
        return coefficient;
    }

    public void setCoefficient(BigDecimal coefficient) {
        this.coefficient = coefficient;
    }

    public static BigDecimal getHundred() {
        return hundred;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}

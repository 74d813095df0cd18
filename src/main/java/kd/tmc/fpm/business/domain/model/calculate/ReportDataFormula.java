/*
 * Pairs one report data cell with a formula and the business formula type that classifies it.
 * Plain mutable holder without logic; all three fields start null, and nothing checks that they
 * are set together or agree with each other.
 */
package kd.tmc.fpm.business.domain.model.calculate;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.enums.BizFormulaTypeEnum;
import kd.tmc.fpm.business.spread.formula.Formula;

public class ReportDataFormula {

    private ReportData reportData;

    private BizFormulaTypeEnum formulaType;

    private Formula formula;

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public Formula getFormula() {
        return formula;
    }

    public void setFormula(Formula formula) {
        this.formula = formula;
    }

    public BizFormulaTypeEnum getFormulaType() {
        return formulaType;
    }

    public void setFormulaType(BizFormulaTypeEnum formulaType) {
        this.formulaType = formulaType;
    }
}

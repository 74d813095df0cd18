package kd.tmc.fpm.business.spread.formula.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepository;

/**
 * The formulas of the extension cells (e.g. the opening and closing rows of a
 * position analysis) are calculated with those of the data cells.
 */
public class ExtDAGFormulaManager extends DAGFormulaManager {

    public ExtDAGFormulaManager(ReportCalcModel reportCalcModel, IReportPlanRepository repository) {
        super(reportCalcModel, repository);
    }

    @Override
    protected List<ReportCalcVal> getReportCalcValList(ReportCalcModel reportCalcModel) {
        // A copy, so the list returned by the parent is not modified. Extension values come after
        // the data values.
        List<ReportCalcVal> calcValList = new ArrayList<>(super.getReportCalcValList(reportCalcModel));
        for (ReportCalcVal extVal : reportCalcModel.getExtValList()) {
            // Only an extension value with a formula gets graph relations. One without a formula
            // is still listed so it can be read as an operand.
            if (extVal.getFormula() != null) {
                initOrUpdateFormulaDAGGraphRelation(extVal);
            }
            calcValList.add(extVal);
        }
        return calcValList;
    }
}

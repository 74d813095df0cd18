/*
 * Recomputes the formula cells of a report plan as graph nodes are visited. Each position is
 * looked up first in the values given at construction, then in the repository. A value found with
 * a formula is evaluated, with its operands read the same way. The result is stored with a
 * plain-string display value, saved back when a repository exists, and recorded.
 */
package kd.tmc.fpm.business.spread.formula;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepository;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;
import kd.tmc.fpm.business.spread.formula.impl.JSFormulaCalculator;
import kd.tmc.fpm.spread.utils.ExcelUtils;

/**
 * A visited cell that has a formula gets the formula's value; the values are
 * read from the given computed values, else from the repository, and the recalculated ones are
 * written back to the repository when there is one.
 */
public class ReCalculateNodeVisitListener implements DAGNodeVisitListener<String> {

    private final IReportPlanRepository repository;

    private final Map<String, ReportCalcVal> calcValMap;

    private final Set<ReportCalcVal> reCalcValSet = new LinkedHashSet<>();

    private final IFormulaCalculator calculator = new JSFormulaCalculator();

    public ReCalculateNodeVisitListener(IReportPlanRepository repository) {
        // With no values given, every lookup goes to the repository.
        this(repository, Collections.emptyList());
    }

    public ReCalculateNodeVisitListener(IReportPlanRepository repository, List<ReportCalcVal> dataValList) {
        this.repository = repository;
        // Keys are position strings built from column and row; when two values share a position,
        // the later one stays in the map.
        this.calcValMap = new HashMap<>(dataValList.size());
        for (ReportCalcVal calcVal : dataValList) {
            calcValMap.put(ExcelUtils.xy2Pos(calcVal.getCol(), calcVal.getRow()), calcVal);
        }
    }

    @Override
    public void visit(DAGNode<String> node) {
        ReportCalcVal calcVal = getCalcVal(node.getVal());
        // Cells with no value or no formula are skipped and are not recorded.
        if (calcVal == null || calcVal.getFormula() == null) {
            return;
        }
        BigDecimal value = calculator.calculate(calcVal.getFormula(), pos -> {
            ReportCalcVal operand = getCalcVal(pos);
            return operand == null ? null : operand.getValue();
        });
        calcVal.setValue(value);
        calcVal.setDisplayVal(value.toPlainString());
        if (repository != null) {
            repository.updateReportCalcVal(Collections.singletonList(calcVal));
        }
        reCalcValSet.add(calcVal);
    }

    private ReportCalcVal getCalcVal(String pos) {
        ReportCalcVal calcVal = calcValMap.get(pos);
        if (calcVal == null && repository != null) {
            // Values found in the repository are not added to the map, so each lookup fetches them
            // again. With no repository, a missing position gives null.
            calcVal = repository.getCurrRowColData(ExcelUtils.pos2Y(pos), ExcelUtils.pos2X(pos));
        }
        return calcVal;
    }

    public Set<ReportCalcVal> getReCalcValSet() {
        return reCalcValSet;
    }
}

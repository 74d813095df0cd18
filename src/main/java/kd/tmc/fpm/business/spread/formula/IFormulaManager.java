package kd.tmc.fpm.business.spread.formula;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepository;

/**
 * Recalculates the formulas of a report's computed values when a value changes.
 */
public interface IFormulaManager {

    /**
     * Updates the data of a cell; null means no other formula is affected.
     */
    List<ReportCalcVal> updateData(ReportCalcVal updateVal, IReportPlanRepository repository);

    /**
     * Recalculates every formula.
     */
    void updateAllData(ReportCalcModel reportCalcModel, IReportPlanRepository repository);

    /**
     * Serializes the manager to a string it can be read back from.
     */
    String serialize();

    /**
     * Releases the manager's data held in memory.
     */
    void destroy();
}

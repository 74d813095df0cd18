package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;

/**
 * Cell values of a report sheet that the formula manager reads and writes while it recalculates.
 */
public interface IReportPlanRepository {

    /**
     * @return the value of the cell at the given row and column
     */
    ReportCalcVal getCurrRowColData(int row, int col);

    /**
     * Writes back the values read and recalculated through getCurrRowColData.
     */
    void updateReportCalcVal(List<ReportCalcVal> reportCalcValList);
}

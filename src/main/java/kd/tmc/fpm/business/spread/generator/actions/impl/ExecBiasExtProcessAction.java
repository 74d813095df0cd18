/*
 * Sets the enable flag of every data cell in each calc model of a report, leaving extension cells
 * alone.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

/**
 * Only the execution deviation analysis remark cells (not their totals) can be
 * entered; every other data cell is locked.
 */
public class ExecBiasExtProcessAction implements IReportDataProcessAction {

    @Override
    public void execute(ReportModel reportModel) {
        for (ReportCalcModel reportCalcModel : reportModel.getReportCalcModelList()) {
            for (ReportCalcVal reportCalcVal : reportCalcModel.getDataValList()) {
                // Enabled only when all three hold: a remark cell, not a summary, and of the
                // execution deviation analysis use type; any other data cell is disabled, even if
                // it was enabled before.
                boolean deviationRemark = reportCalcVal.isRemarkCell() && !reportCalcVal.isSummary()
                        && reportCalcVal.getUseType() == AuxiliaryFieldsUseType.EXEC_DEVIATION_ANALYSIS;
                reportCalcVal.setEnable(deviationRemark);
            }
        }
    }
}

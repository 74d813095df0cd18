/*
 * Walks every computed model of the report model and sets each value in its data list to not
 * enabled; an empty list leaves nothing to change.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

/**
 * Makes every cell of the data area read-only.
 */
public class ReportDataUnAbleAllDataProcessAction implements IReportDataProcessAction {

    @Override
    public void execute(ReportModel reportModel) {
        for (ReportCalcModel reportCalcModel : reportModel.getReportCalcModelList()) {
            for (ReportCalcVal reportCalcVal : reportCalcModel.getDataValList()) {
                reportCalcVal.setEnable(false);
            }
        }
    }
}

/*
 * Disables every data cell of every calc model in a report by calling setEnable(false), leaving
 * non-data cells untouched. It returns early when EmptyUtil reports the report model or its calc
 * model list empty, and it skips models with no data values. The style converter derives its lock
 * flag from isEnable.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.Collection;
import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

public class DataCellDisableAction implements IReportDataProcessAction {
    @Override
    public void execute(ReportModel reportModel) {
        if (EmptyUtil.isEmpty(reportModel))
            return;
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        if (EmptyUtil.isEmpty(reportCalcModelList))
            return;
        reportCalcModelList.stream()
                .map(ReportCalcModel::getDataValList)
                .filter(EmptyUtil::isNoEmpty)
                .flatMap(Collection::stream)
                .filter(ReportCalcVal::isDataCell)
                .forEach(reportCalcVal -> reportCalcVal.setEnable(false));
    }
}

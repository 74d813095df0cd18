/*
 * Fills empty amount cells with zero. For each non-summary data cell whose value type has the
 * AMOUNT cell type and whose value is null, it sets the value to BigDecimal.ZERO and the display
 * text to "0". Every other cell is left as it is.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

/**
 * 数值类型数据校验，为null时赋默认值
 **/
public class ReportDataDefaultProcessAction implements IReportDataProcessAction {


    @Override
    public void execute(ReportModel reportModel) {
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();

        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            dataValList.forEach(item -> {
                // Summary cells are skipped, so a null summary keeps its null value.
                if (item.isSummary()) {
                    return;
                }
                ReportValueType valueType = item.getValueType();
                ReportCellType reportCellType = valueType.getReportCellType();
                if (reportCellType != ReportCellType.AMOUNT) {
                    return;
                }
                // Only null is replaced; an existing value, including zero, is kept.
                // BigDecimal.ZERO.toString() gives "0" as the display text.
                if (item.getValue() == null) {
                    item.setValue(BigDecimal.ZERO);
                    item.setDisplayVal(BigDecimal.ZERO.toString());
                }
            });
        }
    }
}

/*
 * Recalculates a report's cells from their formulas for the abstract calculate service.
 * executeCalculate maps each formula result to its cell id and passes the report and map to
 * ReportFormulaManager.updateAllData.
 */
package kd.tmc.fpm.business.mvc.service.calculate.impl;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.formula.ReportFormulaManager;
import kd.tmc.fpm.business.domain.model.calculate.ReportDataFormula;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.mvc.service.calculate.AbstractCalculateService;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.spread.formula.Formula;

public class ReportCalculateServiceImpl extends AbstractCalculateService {

    @Override
    protected <T extends ReportData> List<T> executeCalculate(ReportCalculateDTO calculateDTO, List<ReportDataFormula> formulaResult) {
        ReportDataSource report = calculateDTO.getReport();
        // When two results share a cell id, the later formula wins.
        Map<Long, Formula> formulaMap =
                formulaResult.stream().collect(Collectors.toMap(k -> k.getReportData().getId(), ReportDataFormula::getFormula, (a, b) -> b));
        // 根据引用关系重设所有单元格数据
        ReportFormulaManager.updateAllData(report, formulaMap);
        // Callers never receive changed cells from this method; the list is always empty.
        return Lists.newArrayListWithCapacity(0);
    }
}

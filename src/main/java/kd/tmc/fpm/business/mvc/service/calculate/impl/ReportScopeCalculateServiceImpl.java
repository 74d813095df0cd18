/*
 * Calculates the report cells in the request's scope. Each generated formula is keyed by the id of
 * its report data, and that map, the report and the scope cells are handed to
 * ReportFormulaManager, whose updated cells are returned. An empty scope returns an empty list
 * without calculating anything.
 */
package kd.tmc.fpm.business.mvc.service.calculate.impl;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.formula.ReportFormulaManager;
import kd.tmc.fpm.business.domain.model.calculate.ReportDataFormula;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.mvc.service.calculate.AbstractCalculateService;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.spread.formula.Formula;

import org.apache.commons.collections.CollectionUtils;

public class ReportScopeCalculateServiceImpl extends AbstractCalculateService {

    private static final Log LOGGER = LogFactory.getLog(ReportScopeCalculateServiceImpl.class);

    @Override
    protected <T extends ReportData> List<T> executeCalculate(ReportCalculateDTO calculateDTO, List<ReportDataFormula> formulaResult) {
        ReportDataSource report = calculateDTO.getReport();
        List<ReportData> scopeData = calculateDTO.getScopeData();
        if (CollectionUtils.isEmpty(scopeData)) {
            LOGGER.warn("scope date is empty, stop calculate");
            return Lists.newArrayListWithCapacity(0);
        }

        // When two formulas target the same report data id, the merge keeps the later one, so the
        // order of formulaResult decides which formula wins.
        Map<Long, Formula> formulaMap = formulaResult.stream()
                .collect(Collectors.toMap(k -> k.getReportData().getId(), ReportDataFormula::getFormula, (a,b) -> b));
        ReportFormulaManager reportFormulaManager = new ReportFormulaManager(report, formulaMap, false);
        // This cast is unchecked: callers get whatever ReportData list the manager returns, typed
        // as their own T.
        return (List<T>) reportFormulaManager.updateData(scopeData);
    }
}

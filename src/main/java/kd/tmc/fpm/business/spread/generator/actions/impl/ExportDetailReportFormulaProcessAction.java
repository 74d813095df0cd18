/*
 * Overrides summary-formula generation so that total-row cells of detail templates receive sum
 * formulas over the cells they total. Other template types, and summary lists whose first filtered
 * cell is not a total-row cell, go to the inherited handling. Empty input only logs a message. The
 * cells to sum depend on whether a currency column dimension exists and on whether the total cell
 * sits under a summary column.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class ExportDetailReportFormulaProcessAction extends DetailReportFormulaProcessAction {
    private final static Log logger = LogFactory.getLog(ExportDetailReportFormulaProcessAction.class);
    /**
     * This value is passed to buildIndex and also subtracted from a total cell's row when its
     * dimension info is read, so the two uses must stay equal.
     */
    private int rowOffset = 3;


    public ExportDetailReportFormulaProcessAction(FundPlanSystem system, ReportDataSource report) {
        super(system, report);
    }


    @Override
    protected void processSummary(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList,
                                  FormulaProcessV3Action.CalcValColQueryIndex queryIndex, Predicate<ReportCalcVal> sumPredicate,
                                  Predicate<ReportCalcVal> colLittleSumCellFilter) {
        ReportTemplate template = this.report.getTemplate();
        if (template.getTemplateType() != TemplateType.DETAIL) {
            super.processSummary(reportCalcModel, summaryDataList, queryIndex, sumPredicate, colLittleSumCellFilter);
            return;
        }

        if (EmptyUtil.isEmpty(summaryDataList)) {
            logger.info("不存在需要汇总的cell");
            return;
        }

        List<ReportCalcVal> totalRowCells = summaryDataList.stream()
                .filter(sumPredicate)
                .collect(Collectors.toList());

        // Only the first filtered cell is checked, so the whole list is treated as either
        // total-row cells or not.
        if (EmptyUtil.isEmpty(totalRowCells) || !totalRowCells.get(0).isTotalSummary()) {
            logger.info("不存在合计行的cell");
            super.processSummary(reportCalcModel, summaryDataList, queryIndex, sumPredicate, colLittleSumCellFilter);
            return;
        }

        FormulaProcessV3Action.CalcValColQueryIndex queryTotalRowIndex = this.buildIndex(reportCalcModel, rowOffset);
        ReportDataIndexQueryMap<String> indexQueryMap = queryTotalRowIndex.getIndexQueryMap();
        Map<String, ReportCalcVal> dataMap = queryTotalRowIndex.getDataMap();
        Optional<TemplateDim> currencyOptional = template.getColDimList().stream()
                .filter(templateDim -> templateDim.getDimType() == DimensionType.CURRENCY)
                .findFirst();
        for (ReportCalcVal reportCalcVal : totalRowCells) {
            int col = reportCalcVal.getCol();
            int row = reportCalcVal.getRow();
            List<ReportCalcVal> reportCalcValList;
            Map<String, Object> currencyInfoMap = null;
            // Without a currency dimension, a total sums the other plain data cells in its column.
            if (!currencyOptional.isPresent()) {
                //没有币别维度，同列其他行的数据单元格即为查询对象
                reportCalcValList = reportCalcModel.getDataValList().stream()
                        .filter(ReportCalcVal::isDataCell)
                        .filter(rcv -> rcv.getCol() == col
                                && rcv.getRow() != reportCalcVal.getRow()
                                && !rcv.isReferenceCell() && !rcv.isSummary()).collect(Collectors.toList());
            } else {
                // Cells flagged this way were created under summary column headers. Their sum is
                // built from other total-row cells by filterSumItems, together with currency info
                // for those cells.
                if (reportCalcVal.isTotalSummaryOfLittleSummary()) {
                    //是币别合计
                    reportCalcValList = filterSumItems(totalRowCells, reportCalcVal);
                    currencyInfoMap = getCurrencyInfoMap(reportCalcModel, reportCalcValList);
                } else {
                    //否一般合计
                    DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfoWithVirtual(col, row - rowOffset);
                    this.filterNullIfNeed(dimensionInfo);
                    List<String> list = indexQueryMap.findList(dimensionInfo);
                    if (EmptyUtil.isEmpty(list)) {
                        continue;
                    }
                    // Duplicate ids are dropped before lookup so that no source cell is summed
                    // twice, and only cells in the total's own column are kept.
                    reportCalcValList = list.stream().distinct()
                            .map(dataMap::get)
                            .filter(Objects::nonNull)
                            .filter(rcv -> rcv.getCol() == reportCalcVal.getCol())
                            .collect(Collectors.toList());
                }
            }
            // currencyInfoMap is assigned only in the little-summary branch, so it selects the
            // currency-aware formula for exactly those cells.
            if (currencyInfoMap != null) {
                //币别不为空说明是币别合计
                reportCalcVal.setFormula(getSumFormula(reportCalcVal, reportCalcValList, currencyInfoMap));
            } else {
                //一般合计
                reportCalcVal.setFormula(getSumFormulaForTotalRow(reportCalcVal, reportCalcValList));
            }
        }
    }
}

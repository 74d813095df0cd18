/*
 * Appends a total row to each calc model of a report, directly below the last row-dimension cell.
 * addTotalSummary computes that row number once and passes it to two methods.
 * createTotalSummaryDim adds the text label cell and a matching organization summary node under
 * the row tree's root. createTotalSummaryCell adds one disabled amount data cell per column of the
 * column-dimension range. No formulas or values are set on the new data cells here.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

public class MultiSumReportSummaryProcessAction implements IReportDataProcessAction {

    private FundPlanSystem fundPlanSystem;
    private ReportDataSource reportDataSource;
    private static final Log logger = LogFactory.getLog(MultiSumReportSummaryProcessAction.class);


    public MultiSumReportSummaryProcessAction(FundPlanSystem fundPlanSystem, ReportDataSource reportDataSource) {
        this.fundPlanSystem = fundPlanSystem;
        this.reportDataSource = reportDataSource;
    }

    @Override
    public void execute(ReportModel reportModel) {
        logger.info("MultiSumReportSummaryProcessAction start :体系【{}】，查询到的数据量：{}", fundPlanSystem.getName(), reportDataSource.getReportDataList().size());
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        if (EmptyUtil.isEmpty(reportCalcModelList)) {
            return;
        }
        reportCalcModelList.forEach(this::process);
        logger.info("MultiSumReportSummaryProcessAction end ");
    }


    private void process(ReportCalcModel reportCalcModel) {
        // 添加合计行
        addTotalSummary(reportCalcModel);
    }


    private void addTotalSummary(ReportCalcModel reportCalcModel) {


        // One row below the highest row of any row-dimension cell. For example, row cells ending
        // at row 10 give 11, and an empty list gives 1.
        int totalSummaryRow = reportCalcModel.getRowDimValList().stream()
                .map(ReportCalcVal::getRow)
                .max(Integer::compareTo)
                .orElse(0) + 1;
        // 创建合计行的维度单元格
        createTotalSummaryDim(reportCalcModel, totalSummaryRow);
        // 创建合计行的数值单元格
        createTotalSummaryCell(reportCalcModel, totalSummaryRow);

    }

    private void createTotalSummaryCell(ReportCalcModel reportCalcModel, int totalSummaryRow) {

        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        // maxCol covers every column-dimension cell, while minCol only counts cells that have a
        // dimension id. For example, dimension cells at columns 2 to 6 produce five total cells.
        // Both fall back to 0 on an empty list, which yields a single cell at column 0.
        int maxCol = reportCalcModel.getColDimValList()
                .stream()
                .map(ReportCalcVal::getCol)
                .max(Integer::compareTo)
                .orElse(0);
        int minCol = reportCalcModel.getColDimValList()
                .stream()
                .filter(reportCalcVal -> EmptyUtil.isNoEmpty(reportCalcVal.getDimensionId()))
                .map(ReportCalcVal::getCol)
                .min(Integer::compareTo)
                .orElse(0);
        for (int col = minCol; col <= maxCol; col++) {
            ReportCalcVal reportCalcVal = new ReportCalcVal();
            reportCalcVal.setRow(totalSummaryRow);
            reportCalcVal.setCol(col);
            ReportValueType amountType = new ReportValueType();
            amountType.setReportCellType(ReportCellType.AMOUNT);
            reportCalcVal.setValueType(amountType);
            reportCalcVal.setColSpan(1);
            reportCalcVal.setRowSpan(1);
            // These data cells carry the summary flag but, unlike the label cell and the tree
            // node, not the total-summary flag.
            reportCalcVal.setSummary(true);
            reportCalcVal.setEnable(false);
            reportCalcVal.setDataCell(true);
            dataValList.add(reportCalcVal);
        }
    }

    private void createTotalSummaryDim(ReportCalcModel reportCalcModel, int totalSummaryRow) {
        List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
        // The label spans from column 0 up to the column of the first column-dimension cell;
        // get(0) requires that list to be non-empty.
        int startColIndex = reportCalcModel.getColDimValList().get(0).getCol();
        ReportCalcVal totalSummaryDim = new ReportCalcVal();
        totalSummaryDim.setCol(0);
        totalSummaryDim.setRow(totalSummaryRow);
        totalSummaryDim.setColSpan(startColIndex);
        // The label text is loaded as a localized resource by its key and project.
        String totalSummaryRowName = ResManager.loadKDString("合计", "MultiSumReportSummaryProcessAction_0", "tmc-fpm-business", new Object[0]);
        totalSummaryDim.setDisplayVal(totalSummaryRowName);
        totalSummaryDim.setValue(totalSummaryRowName);
        ReportValueType type = new ReportValueType();
        type.setReportCellType(ReportCellType.TEXT);
        totalSummaryDim.setValueType(type);
        totalSummaryDim.setRowSpan(1);
        totalSummaryDim.setTotalSummary(true);
        totalSummaryDim.setSummary(true);
        rowDimValList.add(totalSummaryDim);

        // Mirrors the label as a row tree node that carries the organization dimension id and both
        // summary flags, so lookups that walk the row tree by organization see the total row.
        Dimension orgDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
        ReportCalcValTreeNode root = reportCalcModel.getRowTree().getRoot();
        ReportCalcValTreeNode orgSummaryNode = new ReportCalcValTreeNode();
        orgSummaryNode.setDimensionId(orgDim.getId());
        orgSummaryNode.setCol(0);
        orgSummaryNode.setRow(totalSummaryRow);
        orgSummaryNode.setRowSpan(1);
        orgSummaryNode.setSummary(true);
        orgSummaryNode.setTotalSummary(true);
        root.addChild(orgSummaryNode);


    }


}

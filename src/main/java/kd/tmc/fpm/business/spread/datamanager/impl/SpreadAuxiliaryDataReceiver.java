/*
 * Turns cells of an auxiliary-data sheet into ReportDataWrapper entries appended to the list given
 * to the constructor. The columns handled are remark columns of the column tree whose reference
 * flag matches this receiver. Each non-summary cell in such a column that is dirty or has no data
 * id is grouped by its dimension info. Cells on the same dimension combination therefore fill one
 * wrapper, with each value stored under its column's dimension id. Cells with an existing id get a
 * minimal ReportData holding that id, and new ones draw ids from a batch generated up front and
 * take their dimensions from the report template.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataWrapper;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.ISpreadDataReceiver;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * 辅助数据表单的数据接收处理
 */
public class SpreadAuxiliaryDataReceiver implements ISpreadDataReceiver {

    /**
     * Supplies the report id, system id, status, period and template to every record built.
     */
    private final Report report;

    /**
     * receiveReportData appends new wrappers to this list.
     */
    private final List<ReportDataWrapper> reportDataWrapperList;

    /**
     * Chooses which remark columns are read: reference columns when true, the others when false.
     */
    private final boolean reference;

    public SpreadAuxiliaryDataReceiver(Report report,  List<ReportDataWrapper> reportDataWrapperList) {
        this(report, reportDataWrapperList, false);
    }
    public SpreadAuxiliaryDataReceiver(Report report, List<ReportDataWrapper> reportDataWrapperList, boolean reference) {
        this.report = report;
        this.reportDataWrapperList = reportDataWrapperList;
        this.reference = reference;
    }

    @Override
    public void receiveReportData(FundPlanSystem system, CellDataSource cellDataSource) {
        CacheCellMeta meta = cellDataSource.getMeta();
        ReportCalcTree colDimTree = meta.getColDimTree();

        // 列维id
        Map<Integer, Long> colDimIdMap = colDimTree.getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .filter(ReportCalcVal::isRemarkCell)
                .filter(reportCalcVal -> reference == reportCalcVal.isReferenceCell())
                .collect(Collectors.toMap(ReportCalcVal::getCol, ReportCalcVal::getDimensionId, (a, b) -> a));

        List<CacheCell> allCells = cellDataSource.getAllCell();
        int size = allCells.size();
        // One id is reserved per cell, which can be more than needed. Only new wrappers take ids
        // from it.
        Deque<Long> deque = CommonUtils.batchGenerateIds(size);

        // The index starts empty on each call, so grouping covers only cells from this call and
        // not wrappers already in the list.
        QueryIndexInfo<Long, ReportDataWrapper> auxIndex = QueryIndexInfo.buildEmptyIndexInfo(allCells.size());
        for (CacheCell cell : allCells) {
            //不是辅助核算列列跳过
            if (!colDimIdMap.containsKey(cell.getCol())) {
                continue;
            }
            Long dataId = (Long) cell.getDataId();
            // Clean cells that already have an id are skipped, and summary cells are skipped even
            // when dirty.
            if ((!cellDataSource.isDirty(cell) && EmptyUtil.isNoEmpty(dataId)) || cell.isSummary()) {
                continue;
            }
            // Takes the column first and the row second.
            DimensionInfoBean currDimInfoBean = cellDataSource.getDimensionInfo(cell.getCol(), cell.getRow());
            //旧数据
            if (EmptyUtil.isNoEmpty(dataId)) {
                ReportDataWrapper reportDataWrapper = auxIndex.findOne(currDimInfoBean);
                if (reportDataWrapper == null) {
                    reportDataWrapper = createExistsReportData(dataId);
                    reportDataWrapperList.add(reportDataWrapper);
                    auxIndex.updateIndex(new WarpBean<>(dataId, currDimInfoBean, reportDataWrapper));
                }
                // The value is stored as a string under this column's dimension id. Wrappers built
                // for existing ids always have the auxiliary flag set.
                reportDataWrapper.getReportData().putAuxiliaryVal(colDimIdMap.get(cell.getCol()), StringHelper.getStringValue(cell.getValue()));
                continue;
            }

            //新数据
            ReportDataWrapper reportDataWrapper = auxIndex.findOne(currDimInfoBean);
            if (reportDataWrapper == null) {
                // At most one id is taken per cell, and the batch was sized by the cell count.
                dataId = deque.poll();
                reportDataWrapper = newReportData(dataId, cell, currDimInfoBean);
                auxIndex.updateIndex(new WarpBean<>(dataId, currDimInfoBean, reportDataWrapper));
                reportDataWrapperList.add(reportDataWrapper);
            }
            // New wrappers store values only when newReportData left the auxiliary flag on.
            if (reportDataWrapper.isAuxiliaryInfo()) {
                reportDataWrapper.getReportData().putAuxiliaryVal(colDimIdMap.get(cell.getCol()), StringHelper.getStringValue(cell.getValue()));
            }
        }
    }

    /**
     * Fills in only the id, report id, system id, the effect flag (true when the report is ENABLE)
     * and the auxiliary flag. Dimensions are not set here.
     */
    private ReportDataWrapper createExistsReportData(Long dataId) {
        ReportData reportData = new ReportData();
        reportData.setId(dataId);
        reportData.setReportId(report.getId());
        reportData.setEffectFlag(report.getReportStatus() == ReportStatus.ENABLE);
        reportData.setSystemId(report.getSystemId());
        reportData.setAuxiliaryInfo(true);
        return new ReportDataWrapper(reportData);
    }

    private ReportDataWrapper newReportData(Long id, CacheCell cacheCell, DimensionInfoBean currDimInfoBean) {
        // 重新生成报表数据
        ReportDataWrapper existsReportData = createExistsReportData(id);
        existsReportData.setNewData(true);

        ReportData reportData = existsReportData.getReportData();
        reportData.setSystemId(report.getSystemId());
        reportData.setVersion(1);
        reportData.setDirty(true);
        reportData.setRow(cacheCell.getRow());
        reportData.setCol(cacheCell.getCol());

        // 只保留单元格对应的维度
        List<TemplateDim> allTemplateDim = new ArrayList<>(report.getTemplate().getAllTemplateDim());
        // Keys visible, non-PLAN_AMOUNT template dimensions by dimension id. Collectors.toMap
        // throws IllegalStateException if two of them share an id.
        Map<Long, TemplateDim> templateDimMap = allTemplateDim.stream()
                .filter(item -> item.getDetailDimType() != DetailDimType.PLAN_AMOUNT && item.isVisible())
                .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));

        List<TemplateDim> targetTplDimList = new ArrayList<>(allTemplateDim.size());
        for (Long dimId : currDimInfoBean.getDimensionIdList()) {
            // remove both collects the cell's dimensions and leaves behind the template dimensions
            // the cell does not cover. An id not found in the map adds null.
            targetTplDimList.add(templateDimMap.remove(dimId));
        }

        reportData.setDimList(targetTplDimList);
        reportData.setDimValList(currDimInfoBean.getMemberIdList());

        // 设置期间
        reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
        // 是否主表
        reportData.setMainTable(report.getTemplate().isMainTable());
        // 金额单位
        reportData.setAmountUnit(report.getTemplate().getAmountUnit());
        reportData.setEffectFlag(report.getReportStatus() == ReportStatus.ENABLE);
        reportData.setAuxiliaryInfo(false);
        // The auxiliary flag is set when any visible template dimension was not taken by the cell.
        // With template dimensions {A, B, C} and a cell on A and B, C remains, so the flag is true
        // and the cell value is stored.
        if (templateDimMap.size() > 0) {
            reportData.setAuxiliaryInfo(true);
        }
        return existsReportData;
    }
}

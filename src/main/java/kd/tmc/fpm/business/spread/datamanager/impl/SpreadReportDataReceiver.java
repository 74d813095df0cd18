/*
 * Turns the spreadsheet cache held in a CellDataSource into the ReportData list of the report
 * given to the constructor. It matches each data cell to existing report data, either by the
 * cell's data id or, in fixed templates, by the dimension index tree or by an id map for remark
 * columns. Cells with no match get a new ReportData. It then writes each cell's amount or remark
 * into the data and records dirty flags, ids and source ids. Ids for new data are drawn from one
 * batch of global ids allocated before the cell loop. After the loop, data named as deleted by the
 * cache is dropped, and detail reports get their index tree cleared and their rows renumbered.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.DimensionIndexMapGenerator;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.spread.datamanager.ISpreadDataReceiver;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.spread.widget.CellTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 上层传来是完整cell数据，与report单元格一一匹配，故此receiver在处理内容时，不仅需要判断新增内容，
 * 也需要判断未处理内容，以达到和上层数据一致的效果
 */
public class SpreadReportDataReceiver implements ISpreadDataReceiver {

    private static final Log logger = LogFactory.getLog(SpreadReportDataReceiver.class);

    /**
     * The report every method reads its template from and whose data list they add to and remove
     * from in place.
     */
    private Report report;

    public SpreadReportDataReceiver(Report report) {
        this.report = report;
    }

    /**
     * @description ZH:将cell数据转成report数据，数据行在固定行之后
     * @param system system
     * @param cellDS cache中数据
     */
    @Override
    public void receiveReportData(FundPlanSystem system, CellDataSource cellDS) {
        // The span is closed by try-with-resources, and the addTag calls mark the phases of the
        // conversion for tracing.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SpreadReportDataReceiver.class.getSimpleName())) {
            logger.info("cell数据转成report数据,reportId:{},报表数据数量{}",
                    report.getId(), report.getReportDataList().size());
            // 非明细表reportData索引树
            span.addTag("Pre-work");
            // Only used for fixed templates, to find existing data for non-remark cells by the
            // cell's dimension info.
            DimensionIndexTree indexTree = report.getIndexTree(system);
            // 附表取reportData，用map取
            ReportDataIndexQueryMap<Long> bmpMap = DimensionIndexMapGenerator.build(report.getReportDataList());
            CacheCellMeta meta = cellDS.getMeta();
            ReportCalcTree colDimTree = meta.getColDimTree();
            ReportCalcTree rowDimTree = meta.getRowDimTree();
            List<ReportCalcVal> colDimList = colDimTree.getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
            // Each column header item spans getCol to getEndCol inclusive, so an item with col 3
            // and endCol 5 puts 3, 4 and 5 into the matching set; one item can fall into several
            // sets.
            Set<Integer> summaryColIndexS = new HashSet<>(16);
            Set<Integer> refColIndexS = new HashSet<>(16);
            Set<Integer> remarkColIndexS = new HashSet<>(16);
            colDimList.stream().forEach(item -> {
                if (item.isSummary()) {
                    for (int col = item.getCol(); col <= item.getEndCol(); col++) {
                        summaryColIndexS.add(col);
                    }
                }
                if (item.isReferenceCell()) {
                    for (int col = item.getCol(); col <= item.getEndCol(); col++) {
                        refColIndexS.add(col);
                    }
                }
                if (item.isRemarkCell()) {
                    for (int col = item.getCol(); col <= item.getEndCol(); col++) {
                        remarkColIndexS.add(col);
                    }
                }
            });
            span.addTag("Subtotal line");
            // 小计行行号集合，不区分明细表和非明细表
            Set<Integer> summaryRowIndexS = new HashSet<>(16);

            // 明细表可能没有行维度列表
            if (rowDimTree != null) {
                List<ReportCalcVal> rowDimList = rowDimTree.getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
                rowDimList.stream().forEach(item -> {
                    if (item.isSummary()) {
                        for (int row = item.getRow(); row <= item.getEndRow(); row++) {
                            summaryRowIndexS.add(row);
                        }
                    }
                });
            }
            // Keyed only by each remark item's starting column; two remark items starting at the
            // same column, or a null dimension id, make Collectors.toMap throw.
            Map<Integer, Long> colAndAuxiliaryMap = colDimList.stream().filter(ReportCalcVal::isRemarkCell).collect(
                    Collectors.toMap(ReportCalcVal::getCol,
                        ReportCalcVal::getDimensionId));
            // 取表头以下所有非合计行列，非合计行列中有所有数据项的列，只有数据项才能保存数据
            Set<Integer> dataCellColSet = getDataCellColSet(colDimList);
            // Only data that already has an id is indexed; duplicate ids would make toMap throw,
            // and newly assigned ids are added to this map during the cell loop.
            Map<Long, ReportData> reportDataMap = report.getReportDataList().stream()
                    .filter(reportData -> reportData.getId() != null)
                    .collect(Collectors.toMap(ReportData::getId, Function.identity()));

            // 下面代码只有明细表用到
            List<TemplateDim> allTemplateDim = report.getTemplate().getAllTemplateDim();
            Map<Long, TemplateDim> templateDimMap = allTemplateDim.stream()
                .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));

            span.addTag("data processing");
            List<CacheCell> allCells = cellDS.getAllCell();
            // Cells of type AMOUNT or TEXT without a data id are counted so that all the new ids
            // can be allocated in one call; initDataId later takes them from the queue in cell
            // order.
            int count = (int)allCells.stream().filter(o -> o.getDataId() == null &&
                (o.getCellType() == CellTypeEnum.AMOUNT || o.getCellType() == CellTypeEnum.TEXT)).count();
            Deque<Long> idQueue = new LinkedList<>();
            if (count > 0) {
                long[] idArr = DB.genGlobalLongIds(count);
                for (long id : idArr) {
                    idQueue.offer(id);
                }
            }
            // colRow及colRow之上为表头
            int colRow = colDimList.stream().max(Comparator.comparing(ReportCalcVal::getRow))
                .map(ReportCalcVal::getRow).orElse(0);
            // Example: if the lowest header row is 2 and the template reports 1 total row,
            // totalRow is 3, so rows 0 to 3 are skipped and data starts at row 4.
            int totalRow = colRow + report.getTemplate().getTotalRow();
            for (CacheCell cell : allCells) {
                int row = cell.getRow();
                int col = cell.getCol();
                Object value = cell.getValue();
                // 表头或不在数据列中，跳过
                if (row <= totalRow || !dataCellColSet.contains(col)) {
                    continue;
                }
                // 小计行、小计列和引用列中的数据不处理
                boolean isSummary = summaryColIndexS.contains(col) || summaryRowIndexS.contains(row);
                boolean isRemark = remarkColIndexS.contains(col);
                boolean isReferenceCell = refColIndexS.contains(col);
                // Remark cells are not skipped here; they are carried on with isRemark so their
                // value is stored as text rather than as an amount.
                if (isSummary || isReferenceCell) {
                    continue;
                }
                // 当前单元格的维度信息
                DimensionInfoBean currDimInfoBean = cellDS.getDimensionInfo(col, row);
                ReportData reportData = null;
                Long dataId = (Long) cell.getDataId();
                if (dataId != null && reportDataMap.containsKey(dataId)) {
                    reportData = reportDataMap.get(dataId);
                    // The dirty flag is taken from the cell only when it is still undecided, so
                    // the first cell that reaches this data sets it.
                    if (reportData.isDirty() == null) {
                        reportData.setDirty(cellDS.isDirty(cell));
                    }
                    // 明细表更新报表数据的维度及维度值
                    if (report.getTemplate().getTemplateType() == TemplateType.DETAIL) {
                        // Detail rows can change their dimensions in the sheet, so the dimension
                        // list is rebuilt in the order of the cell's dimension ids.
                        List<TemplateDim> targetTplDimList = new ArrayList<>(allTemplateDim.size());
                        for (Long dimId : currDimInfoBean.getDimensionIdList()) {
                            targetTplDimList.add(templateDimMap.get(dimId));
                        }
                        reportData.setDimList(targetTplDimList);
                        reportData.setDimValList(currDimInfoBean.getMemberIdList());
                    }
                } else {
                    // 只有合计表取indexTree，明细表直接新增
                    boolean needCreate = true;
                    // In fixed templates the cell may still match data that exists without an id
                    // link in the cell; on a match the found id is written back to the cell so
                    // later steps use it.
                    if (report.getTemplate().getTemplateType() == TemplateType.FIXED) {
                        if (!isRemark) {
                            TreeNode treeNode = indexTree.find(currDimInfoBean);
                            if (treeNode != null && CollectionUtils.isNotEmpty(treeNode.getDataList())) {
                                reportData = (ReportData) treeNode.getDataList().get(0);
                                // 设置reportData的id，后面有用，不再写一遍
                                dataId = reportData.getId();
                                cell.setDataId(dataId);
                                needCreate = false;
                            }
                        } else {
                            Long reportDataId = bmpMap.find(currDimInfoBean);
                            if (reportDataMap.containsKey(reportDataId)) {
                                reportData = reportDataMap.get(reportDataId);
                                dataId = reportDataId;
                                cell.setDataId(dataId);
                                needCreate = false;
                            }
                        }
                    }
                    // Detail templates always reach this branch, as do fixed-template cells whose
                    // lookup found nothing; the new data joins the report list at once.
                    if (needCreate) {
                        reportData = buildNewReportData(currDimInfoBean, row, col);
                        report.getReportDataList().add(reportData);
                        // 说明之前删除了的，要设置脏位
                        if (dataId != null) {
                            reportData.setDirty(cellDS.isDirty(cell));
                        }
                        if (report.getTemplate().getTemplateType() == TemplateType.FIXED) {
                            if (!isRemark) {
                                // Attaching the new data to its tree node lets later cells with
                                // the same dimensions find it instead of creating another.
                                TreeNode treeNode = indexTree.find(currDimInfoBean);
                                if (treeNode != null) {
                                    treeNode.addData(reportData);
                                }
                            } else {
                                // Remark data needs its id now because the id map stores ids; the
                                // later call to initDataId then keeps this id.
                                dataId = initDataId(dataId, idQueue, cell, reportData);
                                bmpMap.addData(reportData.getDimList(), reportData.getDimValList(), dataId);
                            }
                        }
                    }
                }
                // 待设值的reportData为null的跳过
                if (reportData == null) {
                    continue;
                }
                // 设置reportData的脏位，当前行有cell的脏位为true，则reportData为true
                if (report.getTemplate().getTemplateType() == TemplateType.DETAIL && (reportData.isDirty() == null || !reportData.isDirty())) {
                    for (ReportCalcVal reportCalcVal : colDimList) {
                        CacheCell dateCell = cellDS.getCell(row, reportCalcVal.getCol());
                        // 数据有脏位设置为脏数据
                        if (cellDS.isDirty(dateCell)) {
                            reportData.setDirty(true);
                            break;
                        }
                    }
                }
                // 数据整理放在最后，便于处理新增
                dataId = initDataId(dataId, idQueue, cell, reportData);
                // 将单元格对应的报表数据放入map
                if (!reportDataMap.containsKey(dataId)) {
                    reportDataMap.put(dataId, reportData);
                }
                // 设置单元格数据来源标识
                if (CollectionUtils.isNotEmpty(cell.getSourceIdList())) {
                    reportData.setSourceIdList(cell.getSourceIdList());
                }
                handleSetVal(col, reportData, value, isRemark, colAndAuxiliaryMap, cell);
            }

            // 移除已删除cell对应的报表数据
            List<Long> deletedDataIdList = cellDS.getDeletedDataIdList();
            if (CollectionUtils.isNotEmpty(deletedDataIdList)) {
                report.getReportDataList().removeIf(item -> deletedDataIdList.contains(item.getId()));
            }

            // Detail rows may have been added, removed or reordered, and stored row numbers and
            // the index tree depend on that order.
            if (report.getTemplate().getTemplateType() == TemplateType.DETAIL) {
                // 明细表不管是否有新增或删除操作，均需要刷新indexTree并重置行号
                report.clearIndexTree();
                ReportHelper.resetDetailReportRow(report, system);
            }
            logger.info("数据转换结束报表数据数量{}", report.getReportDataList().size());
        }
    }

    /**
     * Creates a new dirty record at version 1 with zero amounts, linked to this report and to the
     * report's first period member, so the period list must not be empty. Its dimensions are the
     * cell's dimension ids resolved against the template's visible, non-vi, non-plan-amount
     * dimensions. Each matched dimension is removed from the lookup map. Any entry left over means
     * the template has dimensions the cell does not, and the data is then flagged as carrying
     * auxiliary info. For example, template dimensions A, B and C against cell dimensions A and B
     * leave C, so auxiliaryInfo is set to true.
     */
    private ReportData buildNewReportData(DimensionInfoBean currDimInfoBean, int row, int col) {
        ReportData reportData = new ReportData();
        // 设置报表数据的默认值
        reportData.setVersion(1);
        reportData.setLinkedReportId(report.getId());
        // 新建的报表数据均为脏数据
        reportData.setDirty(true);
        reportData.setRow(row);
        reportData.setCol(col);
        // 设值报表数据维度m:n
        List<TemplateDim> allTemplateDim = new ArrayList<>(report.getTemplate().getAllTemplateDim());
        Map<Long, TemplateDim> templateDimMap = allTemplateDim.stream()
                .filter(item -> !item.isViDim())
                .filter(item -> item.getDetailDimType() != DetailDimType.PLAN_AMOUNT &&
                        item.isVisible())
                .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
        List<TemplateDim> targetTplDimList = new ArrayList<>(allTemplateDim.size());
        // currDimInfoBean中的维度列表与report中维度列表一致，必存在
        for (Long dimId: currDimInfoBean.getDimensionIdList()) {
            targetTplDimList.add(templateDimMap.remove(dimId));
        }
        reportData.setDimList(targetTplDimList);
        reportData.setDimValList(currDimInfoBean.getMemberIdList());
        // 设值其他默认数据,报表数据都是当前周期的
        reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
        reportData.setMainTable(report.getTemplate().isMainTable());
        reportData.setAmountUnit(report.getTemplate().getAmountUnit());
        reportData.setPlanAmt(BigDecimal.ZERO);
        reportData.setActAmt(BigDecimal.ZERO);
        reportData.setLockAmt(BigDecimal.ZERO);
        reportData.setOffsetAmt(BigDecimal.ZERO);
        reportData.setReportPlanAmt(BigDecimal.ZERO);
        reportData.setOriginalPlanAmt(BigDecimal.ZERO);
        reportData.setValue(BigDecimal.ZERO);
        if (templateDimMap.size() > 0) {
            // 还有未匹配的维度则是带辅助信息
            reportData.setAuxiliaryInfo(true);
        }
        return reportData;
    }

    /**
     * Amount cells store their value as a number. Remark cells store it as text, both as the
     * remark and as the auxiliary value of that column's dimension. For detail templates it then
     * decides whether the row is empty and drops it if so.
     */
    private void handleSetVal(int col, ReportData reportData, Object value, boolean isRemark,
        Map<Integer, Long> colAndAuxiliaryMap, CacheCell cell) {

        ReportTemplate template = report.getTemplate();
        TemplateType templateType = template.getTemplateType();
        if (!isRemark) {
            // The value is parsed from its string form, so "12.50" becomes 12.50 and null becomes
            // zero, while non-numeric text makes the BigDecimal constructor throw
            // NumberFormatException.
            BigDecimal decimal = value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
            reportData.setBigDecimalValueOrDefault(decimal);
            if (templateType == TemplateType.DETAIL) {
                reportData.setPlanAmt(decimal);
                // Detail data follows its cell, so its position is refreshed each time a value is
                // written.
                reportData.setRow(cell.getRow());
                reportData.setCol(cell.getCol());
            }
        } else {
            // Null when col is not the starting column of a remark item.
            Long dimensionId = colAndAuxiliaryMap.get(col);
            String remark = value == null ? "" : value.toString();
            reportData.setRemark(remark);
            reportData.putAuxiliaryVal(dimensionId, remark);
        }
        /* 明细表中非页签维度均未录入且金额为0的报表数据需要移除 */
        if (templateType == TemplateType.DETAIL) {
            boolean removeFlag = true;
            List<TemplateDim> dimList = reportData.getDimList();
            List<TemplateDim> noPageDimList = dimList.stream().filter(item -> item.getLocation() != DimLocation.PAGE)
                .collect(Collectors.toList());
            // A row is kept if any non-page, non-expand dimension has a non-zero Long, a non-empty
            // String or any Date value. For example, a customer of 0L and an empty memo with a
            // zero plan amount lead to removal.
            for (TemplateDim templateDim : noPageDimList) {
                Object dimVal = reportData.getDimValByDimensionId(templateDim.getDimensionId());
                if ((dimVal instanceof Long) && !dimVal.equals(0L) && !templateDim.isExpand()) {
                    removeFlag = false;
                    break;
                } else if (dimVal instanceof String && (StringUtils.isNotEmpty(dimVal.toString())) && !templateDim.isExpand()) {
                    removeFlag = false;
                    break;
                } else if (dimVal instanceof Date && !templateDim.isExpand()) {
                    removeFlag = false;
                    break;
                }
            }
            // Removal also clears the cell's data id and source ids, so the cell no longer points
            // at the dropped data.
            if (removeFlag && (reportData.getPlanAmt() == null || reportData.getPlanAmt().compareTo(BigDecimal.ZERO) == 0)) {
                report.getReportDataList().remove(reportData);
                // 去掉 cell 对应 reportData id
                cell.setDataId(null);
                /* 明细行被删除后同时清除cell的来源标识 */
                cell.setSourceIdList(null);
            }
        }
    }

    // 取得所有非合计行列中有数据项的列
    private Set<Integer> getDataCellColSet(List<ReportCalcVal> colDimValList) {
        // Detail templates take their data columns from the first expand dimension, or failing
        // that from the first plan-amount dimension. If neither exists, get() throws
        // NoSuchElementException. Other templates treat every column covered by any header item as
        // a data column. For example, a detail expand dimension whose header spans columns 4 to 6
        // yields the set {4, 5, 6}.
        ReportTemplate template = report.getTemplate();
        TemplateType templateType = template.getTemplateType();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        Set<Integer> dataColSet = new HashSet<>(16);
        if (templateType == TemplateType.DETAIL) {
            // 明细表取展开维度，没有展开维度则取计划金额维度作为数据列
            Optional<TemplateDim> expandTplDimList = allTemplateDim.stream().filter(TemplateDim::isExpand).findFirst();
            TemplateDim dataTplDim = null;
            if (expandTplDimList.isPresent()) {
                dataTplDim = expandTplDimList.get();
            } else {
                dataTplDim = allTemplateDim.stream().filter(
                        item -> item.getDetailDimType() != null && item.getDetailDimType() == DetailDimType.PLAN_AMOUNT)
                    .findFirst().get();
            }
            final TemplateDim finalDataTplDim = dataTplDim;
            colDimValList.stream().filter(item -> item.getDimensionId() != null &&
                item.getDimensionId().equals(finalDataTplDim.getDimensionId())).forEach(item -> {
                    for (int col = item.getCol(); col <= item.getEndCol(); col++) {
                        dataColSet.add(col);
                    }
                });
        } else {
            colDimValList.forEach(item -> {
                for (int col = item.getCol(); col <= item.getEndCol(); col++) {
                    dataColSet.add(col);
                }
            });
        }
        return dataColSet;
    }

    /**
     * Assigns the next pre-allocated id only when the cell has none, so calling it twice for the
     * same cell does not use up a second id.
     */
    private Long initDataId(Long dataId, Deque<Long> idQueue, CacheCell cell, ReportData reportData) {
        if (dataId == null) {
            dataId = idQueue.poll();
            cell.setDataId(dataId);
        }
        reportData.setId(dataId);
        return dataId;
    }
}

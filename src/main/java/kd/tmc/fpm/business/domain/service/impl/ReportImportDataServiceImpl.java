/*
 * Reads an imported sheet back into report data and builds the header block that sits above the
 * data on an export sheet. acquireHeader places the fixed header cells on successive rows of the
 * first column. convertToReport picks a path by template type. For fixed templates it walks the
 * calculated cell model and writes amounts or remark text into ReportData found through the
 * report's dimension indexes. For detail templates it groups cells by row and by dimension,
 * resolves each dimension's member from the sheet, then copies those members into the ReportData
 * of the row's amount cells. New ReportData objects are appended to the report's data list and
 * registered in the lookup index, so later cells in the same pass find them instead of creating
 * duplicates.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ImportDataTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.ImportDataContext;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportFormHeader;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IReportImportDataService;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.business.utils.ImportDataHelper;
import kd.tmc.fpm.business.utils.ImportDateTimeHelper;
import kd.tmc.fpm.business.utils.POIHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Holds no per-instance state, only the static map and constants. Every per-import value arrives
 * through method arguments or the ImportDataContext.
 */
public class ReportImportDataServiceImpl implements IReportImportDataService {

    /**
     * Maps a counterparty-type label, as typed in a cell, to the base-data entity to query:
     * customer to bd_customer, supplier to bd_supplier, staff to bos_user, company to bos_org. The
     * keys are loaded through ResManager, so they follow the current language. Lookups use the
     * exact cell text, so a label with extra spaces or in another language is not found.
     */
    private static final Map<String, String> COUNTER_PARTY_TYPE_MAP = new HashMap<>(4);

    /**
     * sheet页前4行是头部信息
     */
    private static final int ROW_OFFSET = 4;

    /**
     * sheet页前第1行第1列是数据类型标识
     */
    private static final int COL_OFFSET = 1;

    static {
        // Filled once when the class loads; the initial capacity matches these four entries.
        COUNTER_PARTY_TYPE_MAP.put(ResManager.loadKDString("客户", "ReportImportDataServiceImpl_0", "tmc-fpm-business", new Object[0]), "bd_customer");
        COUNTER_PARTY_TYPE_MAP.put(ResManager.loadKDString("供应商", "ReportImportDataServiceImpl_1", "tmc-fpm-business", new Object[0]), "bd_supplier");
        COUNTER_PARTY_TYPE_MAP.put(ResManager.loadKDString("职员", "ReportImportDataServiceImpl_2", "tmc-fpm-business", new Object[0]), "bos_user");
        COUNTER_PARTY_TYPE_MAP.put(ResManager.loadKDString("公司", "ReportImportDataServiceImpl_3", "tmc-fpm-business", new Object[0]), "bos_org");
    }


    /**
     * Builds the header cells in sheet order. Rows 1 to 4 of column 1 hold system, report, period
     * type and period. Next comes one row per page dimension, then the amount unit, then a
     * detail-row marker for detail templates. Example: a fixed template with two page dimensions
     * puts the page dimensions on rows 5 and 6 and the amount unit on row 7.
     */
    @Override
    public List<ReportFormHeader> acquireHeader(Report report, FundPlanSystem system) {
        List<ReportFormHeader> headerInfo = new ArrayList<>();

        ReportTemplate template = report.getTemplate();

        ReportFormHeader systemHeaderInfo = new ReportFormHeader(1, 1,
                system.getNumber(), system.getName(), ImportDataTypeEnum.BODY_SYSTEM);
        headerInfo.add(systemHeaderInfo);

        ReportFormHeader reportHeaderInfo = new ReportFormHeader(2, 1, report.getNumber(),
                report.getName(), ImportDataTypeEnum.REPORT);
        headerInfo.add(reportHeaderInfo);

        List<PeriodMember> periodMemberLst = report.getPeriodMemberList();

        // A dash is written when the report has no period member, so the two period rows are still
        // present.
        String periodTypeStr = "-";
        String periodTypeNumber = "-";
        String periodStr = "-";
        String periodNumber = "-";
        if (EmptyUtil.isNoEmpty(periodMemberLst)) {
            // Only the first period member is used. Its period type id must match one of the
            // system's report period types, otherwise get() throws NoSuchElementException.
            PeriodMember periodMember = periodMemberLst.get(0);

            ReportPeriodType reportPeriodType = system.getReportTypeList().stream()
                    .filter(rpt -> Objects.equals(periodMember.getPeriodTypeId(), rpt.getReportPeriodId()))
                    .findFirst()
                    .get();

            periodStr = periodMember.getName();
            periodNumber = periodMember.getLongNumber();
            periodTypeNumber = reportPeriodType.getNumber();
            periodTypeStr = reportPeriodType.getName();
        }
        ReportFormHeader periodTypeHeaderInfo = new ReportFormHeader(3, 1, periodTypeNumber,
                periodTypeStr, ImportDataTypeEnum.PERIOD_DIM);

        headerInfo.add(periodTypeHeaderInfo);
        ReportFormHeader periodHeaderInfo = new ReportFormHeader(4, 1, periodNumber,
                periodStr, ImportDataTypeEnum.PERIOD_MEMBER);
        headerInfo.add(periodHeaderInfo);

        // currIdx is the last header row used; starting at 4 puts the first page dimension on row
        // 5.
        int currIdx = 4;
        // Indexes the system's dimensions by id so each page dimension can be given its number;
        // Collectors.toMap throws on duplicate ids.
        Map<Long, Dimension> dimensionMap = system.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        if (CollectionUtils.isNotEmpty(template.getPageDimList())) {
            for (int i = 0; i < template.getPageDimList().size(); i++) {
                currIdx++;
                // Page dimension headers carry only the dimension number, with no member number or
                // name.
                ReportFormHeader pageDimHeaderInfo = new ReportFormHeader(currIdx, 1, ImportDataTypeEnum.PAGE_DIM);
                TemplateDim templateDim = template.getPageDimList().get(i);
                Dimension dimension = dimensionMap.get(templateDim.getDimensionId());
                pageDimHeaderInfo.setDimensionNumber(dimension.getNumber());
                headerInfo.add(pageDimHeaderInfo);
            }
        }

        String amountUnit = template.getAmountUnit().getName();
        String amountNumber = template.getAmountUnit().getNumber();
        // The pre-increment puts the amount unit directly after the last page-dimension row, or on
        // row 5 when there are none.
        ReportFormHeader amountUnitHeaderInfo = new ReportFormHeader(++currIdx, 1, amountNumber, amountUnit, ImportDataTypeEnum.CURRENCY);
        headerInfo.add(amountUnitHeaderInfo);

        if (template.getTemplateType() == TemplateType.DETAIL) {
            // Only detail templates get this extra row after the amount unit, which makes their
            // header one row taller.
            headerInfo.add(new ReportFormHeader(++currIdx, 1, ImportDataTypeEnum.DETAIL_ROW_INFO));

        }
        return headerInfo;
    }

    @Override
    public int getColOffset() {
        // The column offset is the single identifier column in front of the data; handleFixModel
        // subtracts it to get stored column positions.
        return COL_OFFSET;
    }

    @Override
    public int getRowOffset() {
        // The row offset equals the four fixed header rows; handleFixModel subtracts it to get
        // stored row positions.
        return ROW_OFFSET;
    }

    @Override
    public void convertToReport(ImportDataContext context) {
        // Detail templates need row-by-row dimension resolution; every other template type uses
        // the fixed-grid path.
        if (context.getReport().getTemplate().getTemplateType() == TemplateType.DETAIL) {
            handleDetailModel(context);
        } else {
            handleFixModel(context);
        }
    }

    /**
     * Reads every editable data or remark cell below the column header from the sheet. A data cell
     * updates the first ReportData at its dimension node in the report's index tree, or creates
     * one when the node is empty; a cell whose dimensions have no node is skipped. A remark cell
     * updates an auxiliary ReportData keyed by the same dimension info and stores its text under
     * the remark column's dimension id.
     */
    private void handleFixModel(ImportDataContext context) {

        Report report = context.getReport();
        ReportCalcModel reportCalcModel = context.getReportCalcModel();
        Sheet sheet = context.getSheet();
        FundPlanSystem system = context.getSystem();

        ReportCalcTree colTree = reportCalcModel.getColTree();
        // The largest row among the column header values is the header height, and only cells
        // below it are treated as input. Example: header values on rows 5 and 6 give colHeight 6,
        // so reading starts at row 7.
        List<ReportCalcVal> colDimList = colTree.getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        int colHeight = colDimList.stream()
                .max(Comparator.comparing(ReportCalcVal::getRow))
                .map(ReportCalcVal::getRow)
                .orElse(0);

        DimensionIndexTree indexTree = report.getIndexTree(system);
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();

        // Summary and reference cells are dropped so their sheet content is never written back
        // into report data.
        List<ReportCalcVal> inputCalcValList = dataValList.stream()
                .filter(r -> r.getRow() > colHeight)
                //过滤汇总单元格
                .filter(r -> !r.isSummary())
                //过滤引用单元格
                .filter(r -> !r.isReferenceCell())
                //只保留备注和数据单元格
                .filter(r -> r.isRemarkCell() || r.isDataCell())
                .collect(Collectors.toList());

        // Maps a remark column to its dimension id, which becomes the auxiliary key the remark
        // text is stored under. toMap throws if two remark header cells share a column.
        Map<Integer, Long> colAuxMap = colDimList.stream()
                .filter(ReportCalcVal::isRemarkCell)
                .collect(Collectors.toMap(ReportCalcVal::getCol, ReportCalcVal::getDimensionId));

        // A separate index over the ReportData for which isAuxiliaryInfo holds. Remark cells are
        // looked up here, while data cells use the report's index tree.
        QueryIndexInfo<Long, ReportData> queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(
                report.getReportDataList(),
                system,
                ReportData::isAuxiliaryInfo);

        // Resolves the ids returned by the remark index to objects. Null entries are dropped, and
        // on duplicate ids the first one wins.
        Map<Long, ReportData> reportDataMapping = report.getReportDataList().stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(ReportData::getId, o -> o, (a, b) -> a));

        for (ReportCalcVal reportCalcVal : inputCalcValList) {

            // Subtracting the header offsets gives the stored position of a new ReportData.
            // Example: a cell at sheet row 9, column 3 is saved as row 5, column 2.
            int col = reportCalcVal.getCol() - COL_OFFSET;
            int row = reportCalcVal.getRow() - ROW_OFFSET;

            // The dimension info is looked up from the cell's sheet coordinates, not the offset
            // ones.
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());

            Object cellValue = POIHelper.getCellValue(reportCalcVal.getRow(), reportCalcVal.getCol(), sheet);

            if (!reportCalcVal.isRemarkCell()) {
                // A null node means the dimension combination does not exist in the report's index
                // tree, so the cell is ignored.
                TreeNode treeNode = indexTree.find(dimensionInfo);

                if (treeNode == null) {
                    continue;
                }

                ReportData reportData;

                // An existing node reuses its first data entry and marks it dirty. Otherwise a new
                // non-remark ReportData is attached to both the node and the report's list, so a
                // later cell with the same dimensions finds it.
                if (CollectionUtils.isNotEmpty(treeNode.getDataList())) {
                    reportData = (ReportData) treeNode.getDataList().get(0);
                    reportData.setDirty(true);
                } else {
                    reportData = buildNewReportData(dimensionInfo, report, row, col, false);
                    treeNode.addData(reportData);
                    report.getReportDataList().add(reportData);
                }

                // A disabled cell still has its ReportData created or marked dirty, but its amount
                // is left as is. An enabled blank cell becomes zero through convertBigDecimal.
                if (reportCalcVal.isEnable()) {
                    reportData.setBigDecimalValueOrDefault(convertBigDecimal(cellValue));
                }
            } else {
                // If the index has no entry, or the id is not in the mapping, a new auxiliary
                // ReportData is created. It is registered in both the index and the mapping, so
                // other remark columns with the same dimensions share one record.
                Long reportDataId = queryIndexInfo.getIndexQueryMap().find(dimensionInfo);
                ReportData reportData;
                if (reportDataMapping.containsKey(reportDataId)) {
                    reportData = reportDataMapping.get(reportDataId);
                } else {
                    reportData = buildNewReportData(dimensionInfo, report, row, col, true);
                    report.getReportDataList().add(reportData);
                    queryIndexInfo.updateIndex(new WarpBean<>(reportData.getId(), dimensionInfo, reportData));
                    reportDataMapping.put(reportData.getId(), reportData);
                }

                Long dimensionId = colAuxMap.get(reportCalcVal.getCol());
                // A null cell stores an empty string, which clears the remark instead of leaving
                // the old text.
                String remark = cellValue == null ? "" : cellValue.toString();
                reportData.putAuxiliaryVal(dimensionId, remark);
            }
        }
    }


    /**
     * Keeps cells that have a dimension id or are data or virtual cells, groups them by sheet row,
     * and processes only rows listed in the context's valid lines. Within a row, non-summary cells
     * are sorted so dimension cells come before data cells, then grouped per dimension id in that
     * order. Every dimension value therefore lands in dimensionIdValMap before the same row's
     * amount cells copy those values into their ReportData.
     */
    private void handleDetailModel(ImportDataContext context) {
        Report report = context.getReport();
        ReportCalcModel reportCalcModel = context.getReportCalcModel();
        Sheet sheet = context.getSheet();
        FundPlanSystem system = context.getSystem();
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList().stream()
                .filter(reportCalcVal -> reportCalcVal.getDimensionId() != null || reportCalcVal.isDataCell() || reportCalcVal.isVirtualCell())
                .collect(Collectors.toList());

        Map<Integer, List<ReportCalcVal>> rowRCVMap = dataValList.stream().collect(Collectors.groupingBy(ReportCalcVal::getRow));

        List<TemplateDim> allTemplateDim = report.getTemplate().getAllTemplateDim();
        // toMap throws if two template dimensions share a dimension id. Only the first dimension
        // flagged expand is treated as the expanding dimension.
        Map<Long, TemplateDim> templateDimMap = allTemplateDim.stream()
                .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
        Optional<TemplateDim> expandOptional = allTemplateDim.stream()
                .filter(TemplateDim::isExpand)
                .findFirst();

        // This is the topmost column-header row; the counterparty-type column is searched only
        // among header cells on this row.
        Integer minRow = reportCalcModel.getColDimValList().stream()
                .min(Comparator.comparing(ReportCalcVal::getRow))
                .map(ReportCalcVal::getRow)
                .orElse(0);

        // This is the column of the first multi-base-data header cell on the top row; each data
        // row's counterparty type is read from it. It is 0 when there is no such cell.
        int counterPartyTypeCol = reportCalcModel.getColDimValList().stream()
                .filter(c -> c.getRow() == minRow)
                .filter(colDim -> colDim.getValueType() != null && colDim.getValueType().getReportCellType() == ReportCellType.MUTI_BASE_DATA)
                .findFirst()
                .map(ReportCalcVal::getCol)
                .orElse(0);

        // Indexes every existing ReportData, since the predicate always returns true.
        // getDataRcvValue uses it to find or register the record for each amount cell.
        QueryIndexInfo<Long, ReportData> queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(
                report.getReportDataList(),
                system,
                p -> true);

        // 存储列和列维度值的映射关系
        Map<Integer, ReportCalcVal> rcvGroupByCol = reportCalcModel.getColDimValList().stream()
                .collect(Collectors.toMap(ReportCalcVal::getCol, v -> v, (k1, k2) -> k1));

        // Dimension ids whose values span several columns; countBDColsOfRCVs uses them to shift
        // sheet columns back to template column positions.
        Set<Long> bdColSet = context.getBaseDataSet();
        for (Map.Entry<Integer, List<ReportCalcVal>> rowEntry : rowRCVMap.entrySet()) {
            Integer row = rowEntry.getKey();
            // 只处理需要实际处理的行
            if (!context.getValidLines().contains(row)) {
                continue;
            }
            List<ReportCalcVal> rowRCVs = rowEntry.getValue();

            // 汇总单元格不需要录入
            List<ReportCalcVal> sortedRCVs = rowRCVs.stream()
                    .filter(reportCalcVal -> !reportCalcVal.isSummary())
                    .sorted(Comparator.comparing(ReportCalcVal::isDataCell)).collect(Collectors.toList());
            // The LinkedHashMap keeps the sorted order. Boolean ordering puts false first, so
            // non-data cells are grouped first and data cells last.
            Map<Long, List<ReportCalcVal>> dimIdToRVCMap = new LinkedHashMap<>(sortedRCVs.size());
            for (ReportCalcVal rcv : sortedRCVs) {
                Long dimensionId = rcv.getDimensionId();
                if (dimensionId == null) {
                    // A cell without its own dimension id takes the one from the column-header
                    // value in the same column.
                    dimensionId = rcvGroupByCol.get(rcv.getCol()).getDimensionId();
                }
                if (dimIdToRVCMap.containsKey(dimensionId)) {
                    dimIdToRVCMap.get(dimensionId).add(rcv);
                } else {
                    List<ReportCalcVal> rcvs = new ArrayList<>();
                    rcvs.add(rcv);
                    dimIdToRVCMap.put(dimensionId, rcvs);
                }
            }

            //存储维度id和维度值
            Map<Long, Object> dimensionIdValMap = new HashMap<>();
            for (Map.Entry<Long, List<ReportCalcVal>> dimEntry : dimIdToRVCMap.entrySet()) {
                Long dimensionId = dimEntry.getKey();
                TemplateDim templateDim = templateDimMap.get(dimensionId);
                List<ReportCalcVal> rcvGroup = dimEntry.getValue();
                // A multi-cell group that is not the expand dimension is a base-data number/name
                // pair. The expand dimension and single-cell groups go through the single-cell
                // paths, where one call handles all of a data group's amount cells.
                if (rcvGroup.size() > 1 && !Objects.equals(templateDim.getDimensionId(), expandOptional.map(TemplateDim::getDimensionId).orElse(null))) {
                    // 基础资料成员范围，包含类型（仅对手维度组）、编码、名称，则处理基础资料的维度逻辑
                    getBaseDataRcvValue(dimensionIdValMap, rcvGroup, templateDim, sheet, counterPartyTypeCol, row);
                } else {
                    ReportCalcVal rcv = rcvGroup.get(0);
                    if (rcv.isDataCell()) {
                        // 金额型
                        getDataRcvValue(dimensionIdValMap, rcvGroup, rowRCVs, bdColSet, expandOptional, queryIndexInfo, context);
                    } else {
                        getOtherRcvValue(dimensionIdValMap, rcv, templateDim, sheet, row);
                    }
                }
            }
        }
    }

    /**
     * Stores one dimension cell's value in dimensionIdValMap under the template dimension id.
     * Counterparty types become an entity name, and an unknown label stays null. Enum cells keep
     * the raw value for enum detail data and otherwise resolve to a member. Dates are parsed
     * unless the cell already holds a Date. Base data resolves to a member. Any other type keeps
     * the raw value.
     */
    private void getOtherRcvValue(Map<Long, Object> dimensionIdValMap, ReportCalcVal rcv,
                                  TemplateDim templateDim, Sheet sheet, int row) {
        Long dimensionId = templateDim.getDimensionId();
        Object cellValue = POIHelper.getCellValue(rcv.getRow(), rcv.getCol(), sheet);

        Object dimVal = null;

        if (DetailDimType.CONNTERPARTY_TYPE == templateDim.getDetailDimType()) {
            // A blank or unrecognised counterparty label does not throw here; the dimension value
            // is simply stored as null.
            if (cellValue != null && COUNTER_PARTY_TYPE_MAP.containsKey(cellValue.toString())) {
                dimVal = COUNTER_PARTY_TYPE_MAP.get(cellValue.toString());
            }
        } else if (rcv.getValueType().getReportCellType() == ReportCellType.ENUM) {
            if (templateDim.getDetailDataType() == DetailDataType.ENUM) {
                dimVal = cellValue;
            } else {
                dimVal = getBaseDataDimVal(sheet, row, dimensionId, templateDim, cellValue);
            }

        } else if (rcv.getValueType().getReportCellType() == ReportCellType.DATE) {
            // Text or numeric date content is converted by ImportDateTimeHelper; a null or Date
            // value is stored as it is.
            if (cellValue != null && !(cellValue instanceof Date)) {
                dimVal = ImportDateTimeHelper.handleDateValue(cellValue, row, sheet);
            } else {
                dimVal = cellValue;
            }
        } else {
            if (rcv.isVirtualCell()) {
                // Returning here leaves no map entry, so the matching slot in each ReportData
                // keeps its previous value.
                return;
            }
            if (rcv.getValueType().getReportCellType() == ReportCellType.BASE_DATA) {
                dimVal = getBaseDataDimVal(sheet, row, dimensionId, templateDim, cellValue);
            } else {
                dimVal = cellValue;
            }
        }
        dimensionIdValMap.put(dimensionId, dimVal);
    }

    /**
     * For each amount cell in the group, finds or creates the ReportData at the cell's original
     * position and writes the amount. The lookup key is narrowed to main dimensions that have a
     * member. Among the candidates it finds, the one whose stored row and column match is reused;
     * otherwise a new record is built and indexed. The row's collected dimension values then
     * overwrite the matching slots in the record.
     */
    private void getDataRcvValue(Map<Long, Object> dimensionIdValMap, List<ReportCalcVal> rcvGroup, List<ReportCalcVal> rowRCVs,
                                 Set<Long> bdColSet, Optional<TemplateDim> expandOptional,
                                 QueryIndexInfo<Long, ReportData> queryIndexInfo, ImportDataContext context) {
        FundPlanSystem system = context.getSystem();
        Report report = context.getReport();
        Sheet sheet = context.getSheet();
        ReportCalcModel reportCalcModel = context.getReportCalcModel();
        for (ReportCalcVal dataRcv : rcvGroup) {
            Object cellValue = POIHelper.getCellValue(dataRcv.getRow(), dataRcv.getCol(), sheet);
            // The original column is the sheet column minus one for the leading column, minus one
            // per distinct multi-column dimension before this cell. Example: column 6 with one
            // base-data dimension before it maps to 6 - 1 - 1 = 4.
            int ogCol = dataRcv.getCol() - 1 - countBDColsOfRCVs(rowRCVs, bdColSet, dataRcv.getCol());
            int ogRow = getOriginalRow(dataRcv.getRow(), context, expandOptional);
            // 重新计算所在rd的维度信息
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(dataRcv.getCol(), dataRcv.getRow());
            // Non-main and memberless dimensions are dropped from the key. Several records can
            // then match, and they differ only by stored position.
            removeDetailDimensionInfo(system, dimensionInfo);
            List<Long> reportIdList = queryIndexInfo.getIndexQueryMap().findList(dimensionInfo);
            List<ReportData> reportDataList = reportIdList.stream()
                    .map(queryIndexInfo.getDataMap()::get).collect(Collectors.toList());
            ReportData reportData;
            if (CollectionUtils.isEmpty(reportDataList)) {
                reportData = createRDForDetail(report, reportCalcModel, dataRcv, ogRow, ogCol);
                // 同时更新到map中
                queryIndexInfo.updateIndex(new WarpBean<>(reportData.getId(), dimensionInfo, reportData));
            } else {
                Optional<ReportData> first = reportDataList.stream().filter(Objects::nonNull)
                        .filter(rd -> rd.getRow() == ogRow && rd.getCol() == ogCol)
                        .findFirst();
                if (!first.isPresent()) {
                    reportData = createRDForDetail(report, reportCalcModel, dataRcv, ogRow, ogCol);
                    queryIndexInfo.updateIndex(new WarpBean<>(reportData.getId(), dimensionInfo, reportData));
                } else {
                    reportData = first.get();
                    reportData.setDirty(true);
                }
            }
            // Slots in dimValList follow dimList, so each dimension resolved for this row replaces
            // its slot. Dimensions not in the map keep their prior value.
            for (int i = 0; i < reportData.getDimList().size(); i++) {
                TemplateDim dim = reportData.getDimList().get(i);
                if (dimensionIdValMap.containsKey(dim.getDimensionId())) {
                    reportData.getDimValList().set(i, dimensionIdValMap.get(dim.getDimensionId()));
                }
            }
            // 金额
            reportData.setBigDecimalValueOrDefault(convertBigDecimal(cellValue));
            // Both the reported value and the plan amount take the cell amount, with blank treated
            // as zero.
            reportData.setPlanAmt(convertBigDecimal(cellValue));
        }
    }

    /**
     * Resolves a base-data member from a group whose first cell holds the number and second the
     * name; both blank clears the dimension to null. For counterparty names, the entity comes from
     * the counterparty-type cell in the same row, and a blank or unknown type stops the import
     * with a KDBizException giving the sheet and the 1-based row. The loaded object's primary key
     * becomes the dimension value.
     */
    private void getBaseDataRcvValue(Map<Long, Object> dimensionIdValMap, List<ReportCalcVal> rcvGroup,
                                     TemplateDim templateDim, Sheet sheet, int counterPartyTypeCol, int row) {
        Long dimensionId = templateDim.getDimensionId();
        DynamicObject bd;
        ReportCalcVal rcvOfNumber = rcvGroup.get(0);
        // Both cells must hold text, because their values are cast to String.
        String cellNumber = (String) POIHelper.getCellValue(rcvOfNumber.getRow(), rcvOfNumber.getCol(), sheet);
        ReportCalcVal rcvOfName = rcvGroup.get(1);
        String cellName = (String) POIHelper.getCellValue(rcvOfName.getRow(), rcvOfName.getCol(), sheet);
        if (StringUtils.isEmpty(cellName) && StringUtils.isEmpty(cellNumber)) {
            dimensionIdValMap.put(dimensionId, null);
            return;
        }
        if (DetailDimType.COUNTERPARTY_NAME == templateDim.getDetailDimType()) {
            String cellCounter = (String) POIHelper.getCellValue(rcvOfNumber.getRow(), counterPartyTypeCol, sheet);
            if (StringUtils.isEmpty(cellCounter)) {
                throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，第%2$s行，请输入对手方类型，导入失败。", "ReportImportDataServiceImpl_4", "tmc-fpm-business", new Object[0]), sheet.getSheetName(), row + 1, cellCounter));
            }
            if (!COUNTER_PARTY_TYPE_MAP.containsKey(cellCounter)) {
                throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，第%2$s行，对手方类型【%3$s】在系统中无法匹配到有效可选项，导入失败。", "ReportImportDataServiceImpl_5", "tmc-fpm-business", new Object[0]), sheet.getSheetName(), row + 1, cellCounter));
            }
            String entity = COUNTER_PARTY_TYPE_MAP.get(cellCounter);
            bd = ImportDataHelper.loadBaseData(entity, cellCounter, cellNumber, cellName, null, row, sheet);
        } else {
            // For other base-data dimensions, the entity name is the value configured on the
            // number cell's value type.
            String entity = rcvOfNumber.getValueType().getValue().toString();
            bd = ImportDataHelper.loadBaseData(entity, cellNumber, cellName, null, row, sheet);
        }
        // The primary key is stored, not the object, so ReportData dimension values hold ids.
        dimensionIdValMap.put(dimensionId, bd.getPkValue());
    }

    /**
     * Returns the primary key of the matching fpm_member row. A wrong asterisk count or a failed
     * match throws a KDBizException with the sheet name, the 1-based row, the dimension name and
     * the raw cell text.
     */
    private Object getBaseDataDimVal(Sheet sheet, Integer row, Long dimensionId, TemplateDim templateDim, Object cellValue) {
        // Members must be written as "number*name", with exactly one asterisk. Period members are
        // matched by name and all other dimensions by number, always within the template's member
        // scope. An empty cell leaves the member empty.
        if (cellValue == null) {
            return null;
        }
        // Example: "A01*Head" splits into number A01 and name Head, while "A01" or "A*B*C" gives 1
        // or 3 parts and fails. Only the whole string is trimmed, so in "A01 *Head" the number
        // keeps its trailing space.
        String[] split = cellValue.toString().trim().split("\\*");
        if (split.length != 2) {
            throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，第%2$s行，%3$s成员【%4$s】数据格式有误，请确认。", "ReportImportDataServiceImpl_6", "tmc-fpm-business", new Object[0]), sheet.getSheetName(), row + 1, templateDim.getDimensionName(), cellValue));
        }
        String number = split[0];
        String name = split[1];
        // Limiting id to the template's member scope is what rejects members that exist but are
        // outside this report.
        QFilter qFilter = new QFilter("dimension", "=", dimensionId).and("id", "in", templateDim.getMemberScope());
        if (templateDim.getDimType() == DimensionType.PERIOD) {
            qFilter.and(new QFilter("name", "=", name));
        } else {
            qFilter.and(new QFilter("number", "=", number));
        }
        DynamicObject memberDO = FpmDataServiceHelper.loadSingle("fpm_member", new QFilter[]{qFilter});
        Object dimVal;
        if (EmptyUtil.isEmpty(memberDO)) {
            throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，第%2$s行，%3$s成员【%4$s】非当前计划编制表成员范围，请确认。",
                    "ReportImportDataServiceImpl_7", "tmc-fpm-business", new Object[0]), sheet.getSheetName(), row + 1, templateDim.getDimensionName(), cellValue));
        } else {
            dimVal = memberDO.getPkValue();
        }
        return dimVal;
    }

    /**
     * Converts a sheet row to the stored ReportData row by subtracting the column header height
     * and adding an expand offset. With no expand dimension the offset is zero, and a non-period
     * expand dimension adds 1. A period expand dimension adds the depth below its top-level header
     * node. Example: header height 3 and two nested period levels give sheet row 10 - 3 + 2 = 9.
     */
    private int getOriginalRow(int rcvRow, ImportDataContext context, Optional<TemplateDim> expandOptional) {
        if (!expandOptional.isPresent()) {
            return rcvRow - context.getColHeight();
        } else {
            TemplateDim expandDim = expandOptional.get();
            if (expandDim.getDimType() != DimensionType.PERIOD) {
                // 扩展维度非期间维度，对应表格的每一行
                return rcvRow - context.getColHeight() + 1;
            } else {
                // 扩展维度为期间维度
                // 获取最深层下的任意一个期间成员
                Optional<ReportCalcValTreeNode> periodNode = context.getReportCalcModel().getColTree().getRoot().getChildren().stream()
                        .filter(node -> node.getCalcVal() != null)
                        .filter(node -> node.getCalcVal().getDimensionId().equals(expandDim.getDimensionId()))
                        .findFirst();
                // Only the first child is followed at each level, so the depth taken is that of
                // the leftmost branch.
                List<ReportCalcValTreeNode> children = periodNode.get().getChildren();
                int maxDepth = 0;
                while (EmptyUtil.isNoEmpty(children)) {
                    ReportCalcValTreeNode anyChild = children.get(0);
                    children = anyChild.getChildren();
                    maxDepth++;
                }
                return rcvRow - context.getColHeight() + maxDepth;
            }
        }
    }

    /**
     * Changes the bean in place, keeping only main dimensions that have a member. Iterating from
     * the end lets remove(i) run without shifting the indices still to visit. Both lists lose the
     * same index, so they stay aligned.
     */
    private void removeDetailDimensionInfo(FundPlanSystem system, DimensionInfoBean dimensionInfo) {
        Set<Long> mainDimensionIdSet = system.getMainDimList().stream().map(Dimension::getId).collect(Collectors.toSet());
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        for (int i = dimensionIdList.size() - 1; i >= 0; i--) {
            Long dimensionId = dimensionIdList.get(i);
            if (!mainDimensionIdSet.contains(dimensionId) || memberIdList.get(i) == null) {
                dimensionIdList.remove(i);
                memberIdList.remove(i);
            }
        }
    }

    /**
     * A new record is built from the cell's full page and column dimension info, not from the
     * narrowed lookup key. It is appended to the report, and the caller indexes it.
     */
    private ReportData createRDForDetail(Report report, ReportCalcModel reportCalcModel,
                                         ReportCalcVal rcv, int ogRow, int ogCol) {
        DimensionInfoBean dimensionInfo = getDetailDimensionInfo(reportCalcModel, rcv);
        // 同一维度只保留一组维度值
        distinctDimensionId(dimensionInfo);
        ReportData reportData = buildNewReportData(dimensionInfo, report, ogRow, ogCol, false);
        report.getReportDataList().add(reportData);
        return reportData;
    }

    /**
     * Combines the cell's column-header dimensions with the page dimensions. For each column leaf
     * it walks up to the root. A node whose value equals its dimension id is a dimension header,
     * and its member is read from the cell in this row and that header's column. A member header
     * counts only when its column span covers the cell. Returns null when there is no column tree.
     */
    private DimensionInfoBean getDetailDimensionInfo(ReportCalcModel reportCalcModel, ReportCalcVal rcv) {
        DimensionInfoBean dimensionInfoBean = null;
        // 计算页面维度的信息
        DimensionInfoBean pageDimInfoBean = new DimensionInfoBean();
        for (ReportCalcVal reportCalcVal : reportCalcModel.getPageDimValList()) {
            pageDimInfoBean.getDimensionIdList().add(reportCalcVal.getDimensionId());
            pageDimInfoBean.getMemberIdList().add(reportCalcVal.getValue());
        }
        // 根据列表头计算当前单元格对应的列表维度信息
        if (reportCalcModel.getColTree() != null) {
            DimensionInfoBean colDimList = new DimensionInfoBean();
            List<ReportCalcValTreeNode> leafList = reportCalcModel.getColTree().getLeafList();
            for (ReportCalcValTreeNode leaf : leafList) {
                ReportCalcValTreeNode node = leaf;
                // Every leaf adds all of its ancestors, so shared parents are added more than
                // once; createRDForDetail removes the repeats with distinctDimensionId.
                while (node != null && node != reportCalcModel.getColTree().getRoot()) {
                    if (!node.isSkipVal()) {
                        ReportCalcVal calcVal = node.getCalcVal();
                        Long dimensionId = calcVal.getDimensionId();
                        ReportCalcVal cell = reportCalcModel.getReportCalcVal(calcVal.getCol(), rcv.getRow());
                        Object value = cell.getValue();
                        boolean isDim = true;
                        if (!dimensionId.equals(calcVal.getValue())) {
                            if (calcVal.getCol() <= rcv.getCol() && calcVal.getEndCol() >= rcv.getCol()) {
                                value = calcVal.getValue();
                            } else {
                                isDim = false;
                            }
                        }
                        if (isDim) {
                            colDimList.getDimensionIdList().add(dimensionId);
                            colDimList.getMemberIdList().add(value);
                        }
                    }
                    node = node.getParent();
                }
            }
            // 合并列表的维度和页面维度信息
            dimensionInfoBean = DimensionInfoBean.concat(colDimList, pageDimInfoBean);
        }
        return dimensionInfoBean;
    }

    /**
     * Keeps one entry per dimension id. The map holds the last index of each id, so only that last
     * occurrence survives, in original order. Example: dimensions [A, B, A] with members [1, 2, 3]
     * become [B, A] with [2, 3].
     */
    private void distinctDimensionId(DimensionInfoBean dimensionInfo) {
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        int size = dimensionInfo.getDimensionIdList().size();
        Map<Long, Integer> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            map.put(dimensionIdList.get(i), i);
        }
        List<Object> newMemberList = new ArrayList<>(size);
        List<Long> newDimensionIdList = new ArrayList<>(size);
        for (int i = 0; i < memberIdList.size(); i++) {
            int idx = map.get(dimensionIdList.get(i));
            if (idx == i) {
                newMemberList.add(memberIdList.get(i));
                newDimensionIdList.add(dimensionIdList.get(i));
            }
        }
        dimensionInfo.setDimensionIdList(newDimensionIdList);
        dimensionInfo.setMemberIdList(newMemberList);
    }

    /**
     * Counts the distinct base-data dimension ids among the row's cells at list positions 0 to
     * currCol - 1. A dimension spread over a number column and a name column is counted once.
     */
    private int countBDColsOfRCVs(List<ReportCalcVal> rowRCVs, Set<Long> bdColSet, int currCol) {
        Set<Long> countSet = new HashSet<>();
        for (int i = 0; i < currCol; i++) {
            ReportCalcVal reportCalcVal = rowRCVs.get(i);
            if (bdColSet.contains(reportCalcVal.getDimensionId())) {
                countSet.add(reportCalcVal.getDimensionId());
            }
        }
        return countSet.size();
    }

    /**
     * 将单元格值转换为金额，空值按0处理
     *
     * @param cellValue 单元格值
     * @return 金额
     */
    private BigDecimal convertBigDecimal(Object cellValue) {
        if (cellValue == null || StringUtils.isBlank(cellValue.toString())) {
            return BigDecimal.ZERO;
        }
        // Text that is not a plain number makes the BigDecimal constructor throw
        // NumberFormatException; for example "1000.50" parses but "1,000" does not.
        return new BigDecimal(cellValue.toString());
    }

    /**
     * 构建一个新的填报数据
     *
     * @param currDimInfoBean 当前所在格子的维度信息
     * @param report          报表
     * @return reportData
     */
    private ReportData buildNewReportData(DimensionInfoBean currDimInfoBean,
                                          Report report, int row, int col, boolean isRemark) {
        ReportData reportData = new ReportData();
        reportData.setVersion(1);
        reportData.setLinkedReportId(report.getId());
        reportData.setDirty(true);
        reportData.setRow(row);
        reportData.setCol(col);
        reportData.setReportId(report.getId());
        // The global id is assigned at once because callers immediately use it as the key in the
        // index and the id mapping.
        reportData.setId(DB.genGlobalLongId());
        // External dimensions (isViDim) are excluded. Of the bean's dimensions, only those found
        // in the template are kept, in the bean's order, so dimList and dimValList stay
        // position-aligned.
        List<TemplateDim> allTemplateDim = report.getTemplate().getAllTemplateDim().stream()
                //过滤外部维度
                .filter(item -> !item.isViDim())
                .collect(Collectors.toList());
        Map<Long, TemplateDim> templateDimMap = allTemplateDim.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
        List<Object> dimValList = new ArrayList<>(allTemplateDim.size());
        List<TemplateDim> targetTplDimList = new ArrayList<>(allTemplateDim.size());
        // 按照currDimInfoBean顺序赋值
        for (Long dimId : currDimInfoBean.getDimensionIdList()) {
            TemplateDim templateDim = templateDimMap.get(dimId);
            if (Objects.isNull(templateDim)) {
                continue;
            }
            targetTplDimList.add(templateDim);
            Object memberId = currDimInfoBean.getMemberByDimensionId(dimId);
            dimValList.add(memberId);
        }
        reportData.setDimList(targetTplDimList);
        reportData.setDimValList(dimValList);
        // The period is the report's first period member, so the report must have at least one.
        reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
        reportData.setMainTable(report.getTemplate().isMainTable());
        reportData.setAmountUnit(report.getTemplate().getAmountUnit());
        reportData.setPlanAmt(BigDecimal.ZERO);

        reportData.setAuxiliaryInfo(isRemark);
        // Every amount starts at zero; the import paths then overwrite the value, or the value and
        // plan amount, from the cell.
        reportData.setBigDecimalValueOrDefault(BigDecimal.ZERO);
        reportData.setPlanAmt(BigDecimal.ZERO);
        reportData.setActAmt(BigDecimal.ZERO);
        reportData.setLockAmt(BigDecimal.ZERO);
        reportData.setOffsetAmt(BigDecimal.ZERO);
        reportData.setReportPlanAmt(BigDecimal.ZERO);
        reportData.setOriginalPlanAmt(BigDecimal.ZERO);

        return reportData;
    }

}

/*
 * Builds the import-sheet layout of a fund plan report by rewriting each ReportCalcModel in place.
 * execute casts the data source to a Report and asks IReportImportDataService for the header
 * definitions and the row and column offsets. For each model it writes three header rows:
 * descriptions in row 0, codes in row 1 and names in row 2. It then turns base-data,
 * multi-base-data and enum cells into dropdown enum types and moves the data cells, dimension
 * cells and row and column trees by the offsets. Detail templates also get an original-row-number
 * column, titles for missing column dimensions and one dropdown-option column per dimension.
 * fillDimMemberMap must run first because it fills the option and label maps that the later steps
 * read.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ImportDataTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportFormHeader;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IReportImportDataService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

/**
 * Keeps the system and data source given at construction and fetches the import service once per
 * instance.
 */
public class ReportFormHeaderImportAction implements IReportDataProcessAction {

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String TMC_FPM_BUSINESS = "tmc-fpm-business";

    protected ReportDataSource report;
    protected FundPlanSystem system;
    protected IReportImportDataService reportImportDataService;

    /**
     * Localized row-0 description for each header type. The PAGE_DIM entry is a format pattern
     * that takes the 1-based page dimension index and the dimension name. A header type with no
     * entry gets a null value, which createCalcVal displays as "-".
     */
    private static final Map<ImportDataTypeEnum, String> HEADER_DESC_MAP;

    static {
        HEADER_DESC_MAP = new HashMap<>();
        HEADER_DESC_MAP.put(ImportDataTypeEnum.BODY_SYSTEM, ResManager.loadKDString("体系","ReportFormHeaderImportAction_0",TMC_FPM_BUSINESS));
        HEADER_DESC_MAP.put(ImportDataTypeEnum.REPORT, ResManager.loadKDString("报表名称","ReportFormHeaderImportAction_1",TMC_FPM_BUSINESS));
        HEADER_DESC_MAP.put(ImportDataTypeEnum.ORG, ResManager.loadKDString("编报主体","ReportFormHeaderImportAction_2",TMC_FPM_BUSINESS));
        HEADER_DESC_MAP.put(ImportDataTypeEnum.PERIOD_DIM, ResManager.loadKDString("编报类型","ReportFormHeaderImportAction_3",TMC_FPM_BUSINESS));
        HEADER_DESC_MAP.put(ImportDataTypeEnum.PERIOD_MEMBER, ResManager.loadKDString("编报期间","ReportFormHeaderImportAction_4",TMC_FPM_BUSINESS));
        HEADER_DESC_MAP.put(ImportDataTypeEnum.CURRENCY, ResManager.loadKDString("金额单位","ReportFormHeaderImportAction_5",TMC_FPM_BUSINESS));
        HEADER_DESC_MAP.put(ImportDataTypeEnum.PAGE_DIM, ResManager.loadKDString("页面维%1$s：%2$s","ReportFormHeaderImportAction_5",TMC_FPM_BUSINESS));
        HEADER_DESC_MAP.put(ImportDataTypeEnum.DETAIL_ROW_INFO, ResManager.loadKDString("明细计划行数","ReportFormHeaderImportAction_6",TMC_FPM_BUSINESS));
    }

    public ReportFormHeaderImportAction(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
        this.reportImportDataService = FpmServiceFactory.getBizService(IReportImportDataService.class);
    }

    @Override
    public void execute(ReportModel reportModel) {
        // A null or empty model leaves nothing to lay out.
        if (EmptyUtil.isEmpty(reportModel)) {
            return;
        }
        // The data source must be a Report; execute reads its template, period data and headers.
        Report report = (Report) this.report;
        ReportTemplate template = report.getTemplate();
        List<ReportFormHeader> reportFormHeaders = reportImportDataService.acquireHeader(report, system);

        // One plain-text value type instance is shared by every header, label and option cell
        // generated below.
        ReportValueType valType = getValType(ReportCellType.TEXT, null);
        //主数据
        Map<Long, DimMember> dimMemberMap = system.getMainDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, o -> o, (s1, s2) -> s1));
        // colDropMap maps a dimension id to its dropdown options and dimMemberNameMap maps a
        // member id to its label. Both labels have the form "number*name", and fillDimMemberMap
        // fills both maps.
        Map<Long, String[]> colDropMap = new HashMap<>(2);
        Map<Long, String> dimMemberNameMap = new HashMap<>(2);
        // Holds the template column dimensions that have a non-empty member scope, keyed by
        // dimension id. Building it may narrow the scope of the period dimension.
        Map<Long, TemplateDim> groupByDim = groupByDimTypeMap(report);
        fillDimMemberMap(colDropMap, dimMemberNameMap, groupByDim);
        // Built once and set on every MUTI_BASE_DATA cell of every model.
        ReportValueType connTerPartyValType = getConnTerPartyValType();
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        // The same two offsets are added to the cells and tree nodes of every model and are also
        // accumulated on the model.
        int colOffset = reportImportDataService.getColOffset();
        int rowOffset = reportImportDataService.getRowOffset();
        // 添加标识，防止重复添加
        Set<Integer> rowFlagSet = new HashSet<>();
        // Trees are remembered by hashCode, so a tree object reached from several models is
        // shifted only once.
        Set<Integer> colFlagSet = new HashSet<>();
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {

            // These three lists become rows 0, 1 and 2 of the header block, and index 0 of each
            // holds the label column.
            List<ReportCalcVal> descResultList = new ArrayList<>();
            List<ReportCalcVal> numberResultList = new ArrayList<>();
            List<ReportCalcVal> nameResultList = new ArrayList<>();

            descResultList.add(createCalcVal("", valType, 0, 0, false));
            numberResultList.add(createCalcVal(ResManager.loadKDString("编码","ReportFormHeaderImportAction_7",TMC_FPM_BUSINESS), valType, 1, 0, false));
            nameResultList.add(createCalcVal(ResManager.loadKDString("名称","ReportFormHeaderImportAction_8",TMC_FPM_BUSINESS), valType, 2, 0, false));
            //列维最大列号
            int maxRCVCol = reportCalcModel.getColDimValList().stream()
                    .map(ReportCalcVal::getCol)
                    .max(Integer::compareTo).orElse(0);
            // Index into the model's page dimension values, advanced once per PAGE_DIM header. The
            // k-th PAGE_DIM header therefore shows the k-th page value, and more PAGE_DIM headers
            // than page values throws IndexOutOfBoundsException.
            int pagePointer = 0;
            for (ReportFormHeader reportFormHeader : reportFormHeaders) {
                // reportFormHeader列号常数为偏移量, 偏移头部的页面维列.
                int headerCol = reportFormHeader.getCol();
                if (reportFormHeader.getImportDataTypeEnum() == ImportDataTypeEnum.PAGE_DIM) {
                    ReportCalcVal pageDim = reportCalcModel.getPageDimValList().get(pagePointer);
                    // For example, the second page dimension named D fills the pattern with 2 and
                    // D.
                    String pageDimName = String.format(HEADER_DESC_MAP.get(reportFormHeader.getImportDataTypeEnum()), pagePointer + 1, pageDim.getDimensionName());
                    descResultList.add(createCalcVal(pageDimName, valType, 0, headerCol, false));
                    // The page cell value is a member id. It must be a Long present among the main
                    // dimensions' members, because its code is read from dimMemberMap.
                    numberResultList.add(createCalcVal(dimMemberMap.get((Long) pageDim.getValue()).getNumber(), valType, 1, headerCol, false));
                    nameResultList.add(createCalcVal(pageDim.getDisplayVal(), valType, 2, headerCol, false));
                    pagePointer++;
                } else if (reportFormHeader.getImportDataTypeEnum() == ImportDataTypeEnum.DETAIL_ROW_INFO) {
                    //明细计划行数
                    String countColNam = ResManager.loadKDString("明细计划行数","ReportFormHeaderImportAction_9",TMC_FPM_BUSINESS);
                    // 行区间
                    String beginNum = "";
                    String endNum = "";
                    int lineCnt = 0;

                    // Describes the data rows as a sheet range, with every row increased by 5. For
                    // min row 2, max row 9 and maxRCVCol 3, the range is "B7" to
                    // ITransformation(5)+"14" = "E14", giving "B7;E14" with 8 lines. With no data
                    // values it gives ";" and 0.
                    Optional<ReportCalcVal> minCalcValOptional = reportCalcModel.getDataValList().stream().min(Comparator.comparing(ReportCalcVal::getRow));
                    if (minCalcValOptional.isPresent()) {
                        beginNum = "B" + (minCalcValOptional.get().getRow() + 5);
                    }
                    Optional<ReportCalcVal> maxCalcValOptional = reportCalcModel.getDataValList().stream().max(Comparator.comparing(ReportCalcVal::getRow));
                    if (maxCalcValOptional.isPresent()) {
                        endNum = ITransformation(maxRCVCol+2) + (maxCalcValOptional.get().getRow() + 5);
                    }
                    if (minCalcValOptional.isPresent() && maxCalcValOptional.isPresent()) {
                        lineCnt = maxCalcValOptional.get().getRow() - minCalcValOptional.get().getRow() + 1;
                    }
                    String location = String.format("%s;%s",beginNum,endNum);
                    descResultList.add(createCalcVal(countColNam, valType, 0, headerCol, false));
                    numberResultList.add(createCalcVal(location, valType, 1, headerCol, false));
                    nameResultList.add(createCalcVal(lineCnt, valType, 2, headerCol, false));

                } else {
                    // Any other header type takes its description from HEADER_DESC_MAP and its
                    // code and name from the header itself.
                    descResultList.add(createCalcVal(HEADER_DESC_MAP.get(reportFormHeader.getImportDataTypeEnum()), valType, 0, headerCol, false));
                    numberResultList.add(createCalcVal(reportFormHeader.getNumber(), valType, 1, headerCol, false));
                    nameResultList.add(createCalcVal(reportFormHeader.getName(), valType, 2, headerCol, false));
                }
            }
            
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            // Order matters here. Original row numbers go into dataValList before the offset loop,
            // so they are shifted with the data. detailReportCalcVal adds cells to the column
            // dimensions before their shift and adds its title to descResultList.
            addOriginalRowNum(template, valType, reportCalcModel, dataValList);
            // 在这里未处理完成前,尽量避免进行row和col的转换
            detailReportCalcVal(template, valType, groupByDim, reportCalcModel, descResultList, maxRCVCol);
            // 设置原行号后获取扩展计算项值
            List<ReportCalcVal> extValList = reportCalcModel.getExtValList();
            if (EmptyUtil.isEmpty(extValList)) {
                extValList = new ArrayList<>(10);
            }
            // Existing extension values move down three rows, below header rows 0–2. The
            // description cells are appended after this shift, so they keep their absolute rows.
            extValList.forEach(o -> o.setRow(o.getRow() + 3));
            extValList.addAll(descResultList);
            reportCalcModel.setExtValList(extValList);
            // Value types are converted before the offset because the conversion does not depend
            // on cell position.
            handelDataValList(colDropMap, dimMemberNameMap, connTerPartyValType, dataValList);
            dataValList.forEach(o -> {
                o.setRow(o.getRow() + rowOffset);
                o.setCol(o.getCol() + colOffset);
            });
            // Code and name rows, and the option columns from addExtCalcValList, are added after
            // the offset, so they stay at absolute positions.
            dataValList.addAll(numberResultList);
            dataValList.addAll(nameResultList);
            addExtCalcValList(template, valType, colDropMap, groupByDim, maxRCVCol, dataValList);

            List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
            rowDimValList.forEach(o -> {
                o.setRow(o.getRow() + rowOffset);
                o.setCol(o.getCol() + colOffset);
            });
            List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
            colDimValList.forEach(o -> {
                o.setRow(o.getRow() + rowOffset);
                o.setCol(o.getCol() + colOffset);
            });
            // 如果改变了行列的坐标范围, 这里也需要跟随更新
            ReportCalcTree rowTree = reportCalcModel.getRowTree();
            // Tree nodes carry their own coordinates and must move with the cells they describe.
            if (rowTree != null && rowTree.getRoot() != null && !rowFlagSet.contains(rowTree.hashCode())) {
                List<ReportCalcValTreeNode> allChildren = rowTree.getRoot().getAllChildren();
                allChildren.forEach(c -> {
                    c.setRow(c.getRow() + rowOffset);
                    c.setCol(c.getCol() + colOffset);
                });
                rowFlagSet.add(rowTree.hashCode());
            }
            ReportCalcTree colTree = reportCalcModel.getColTree();
            if (colTree != null && colTree.getRoot() != null && !colFlagSet.contains(colTree.hashCode())) {
                List<ReportCalcValTreeNode> allChildren = colTree.getRoot().getAllChildren();
                allChildren.forEach(c -> {
                    c.setRow(c.getRow() + rowOffset);
                    c.setCol(c.getCol() + colOffset);
                });
                colFlagSet.add(colTree.hashCode());
            }
            // Records the total shift applied to this model.
            reportCalcModel.setRowOffset(reportCalcModel.getRowOffset() + rowOffset);
            reportCalcModel.setColOffset(reportCalcModel.getColOffset() + colOffset);
        }
    }


    /**
     * Detail templates only. Collects the distinct rows of non-empty data cells with col >= 0 and
     * row > 0, and writes a number for each into column -1 on consecutive rows below the column
     * header. The title goes on the header's bottom row. For example, with header height 2, level
     * 2 and rows {3,5}, it writes 4 and 6 at rows 3 and 4 and the title at row 2. The order
     * follows HashSet iteration.
     */
    private void addOriginalRowNum(ReportTemplate template, ReportValueType valType, ReportCalcModel reportCalcModel, List<ReportCalcVal> dataValList) {
        // 原表行号. >>>>>明细表独有<<<<<< ===========================
        if (template.getTemplateType() == TemplateType.DETAIL) {
            // 取出数据项中所有行
            Set<Integer> originalRowS = dataValList.stream().filter(c -> (c.getCol() >= 0 && c.getRow() > 0))
                    .filter(calcVal -> EmptyUtil.isNoEmpty(calcVal.getValue()))
                    .map(ReportCalcVal::getRow).collect(Collectors.toSet());
            // The lowest column-dimension cell gives the header height, and its level shows
            // whether the titles are stacked.
            Optional<ReportCalcVal> rowEndInxOp = reportCalcModel.getColDimValList().stream()
                    .max(Comparator.comparing(ReportCalcVal::getRow));
            int colTreeHeight = rowEndInxOp.map(ReportCalcVal::getRow).orElse(0);
            int colTreeLevel = rowEndInxOp.map(ReportCalcVal::getLevel).orElse(0);
            int currentHeight = colTreeHeight;
            if (EmptyUtil.isNoEmpty(originalRowS)) {
                for (Integer originalRow : originalRowS) {
                    // 纵向金蝶系统计划行从1开始
                    originalRow++;
                    // With a stacked header (height greater than level), the +1 is undone and the
                    // number equals the data row.
                    if (colTreeHeight > colTreeLevel) {
                        // 堆叠式标题
                        originalRow--;
                    }
                    currentHeight++;
                    dataValList.add(createCalcVal(originalRow, valType, currentHeight, -1, false));
                }
                dataValList.add(createCalcVal(ResManager.loadKDString("原始表行号","ReportFormHeaderImportAction_10",TMC_FPM_BUSINESS), valType, colTreeHeight, -1, false));
            }
        }
    }

    /**
     * Keeps the template column dimensions that have a non-empty member scope, keyed by dimension
     * id; a later dimension with the same id replaces an earlier one.
     */
    private static Map<Long, TemplateDim> groupByDimTypeMap(Report report) {
        Map<Long, TemplateDim> templateDimMap = new HashMap<>(report.getTemplate().getColDimList().size());
        for (TemplateDim templateDim : report.getTemplate().getColDimList()) {
            // 需要获取期间维成员
            if (Objects.isNull(report.getReportPeriodType().getDetailPeriodType()) || templateDim.getDimType() != DimensionType.PERIOD) {
                if (EmptyUtil.isEmpty(templateDim.getMemberScope())) {
                    continue;
                }
                templateDimMap.put(templateDim.getDimensionId(), templateDim);
                continue;
            }
            // For a period dimension with a detail period type, the scope becomes the children of
            // the report period members listed in it. For example, scope [P] with P having
            // children C1 and C2 becomes [C1, C2]. setMemberScope writes this into the template
            // dimension itself.
            List<Long> parentMemberIds = templateDim.getMemberScope();
            List<Long> periodMemberIds = report.getPeriodMemberList()
                    .stream().filter(c -> parentMemberIds.contains(c.getId()))
                    .map(DimMember::getChildren).flatMap(Collection::stream)
                    .map(DimMember::getId).collect(Collectors.toList());
            templateDim.setMemberScope(periodMemberIds);
            if (EmptyUtil.isEmpty(templateDim.getMemberScope())) {
                continue;
            }
            templateDimMap.put(templateDim.getDimensionId(), templateDim);
        }
        return templateDimMap;
    }

    // 获取往来单位信息
    private ReportValueType getConnTerPartyValType() {
        // The counterparty type's extension value is a JSON array of objects, and the "value"
        // field of each becomes one enum option.
        List<JSONObject> connTerPartyList = JSONArray.parseArray(DetailDimType.CONNTERPARTY_TYPE.getExtVal().toString(), JSONObject.class);
        return getValType(ReportCellType.ENUM, connTerPartyList.stream().map(c -> c.getString("value")).toArray(String[]::new));
    }
    /**
     * 添加扩展计算项
     *
     * @param template       模板
     * @param valType        类型
     * @param colDropMap     列维度数据枚举项
     * @param groupByDim     列维度模板
     * @param maxCol         最大列
     * @param dataValList    数据值列表
     */
    private void addExtCalcValList(ReportTemplate template, ReportValueType valType, Map<Long, String[]> colDropMap, Map<Long, TemplateDim> groupByDim, int maxCol, List<ReportCalcVal> dataValList) {
        // 维度成员范围.>>>>>>明细表独有<<<<<< ============================
        if (template.getTemplateType() == TemplateType.DETAIL) {
            // Each grouped dimension uses its own column from maxCol+3, even when it has no
            // options. Its options run down from row 6, below the title that detailReportCalcVal
            // puts at row 4. For example, maxCol 4 with two dimensions uses columns 7 and 8.
            int count = 0;
            for (Map.Entry<Long, TemplateDim> entry : groupByDim.entrySet()) {
                String[] dimMemberNameS = colDropMap.getOrDefault(entry.getKey(), new String[0]);
                for (int i = 0; i < dimMemberNameS.length; i++) {
                    dataValList.add(createCalcVal(dimMemberNameS[i], valType, 6 + i, maxCol + 3 + count, false));
                }
                count++;
            }
        }
    }

    /**
     * Rewrites each cell's value type for the import sheet, based on its current cell type.
     */
    private void handelDataValList(Map<Long, String[]> colDropMap, Map<Long, String> dimMemberMap, ReportValueType connTerPartyValType, List<ReportCalcVal> dataValList) {
        dataValList.forEach(c -> {
            ReportValueType valueType = c.getValueType();
            ReportCellType reportCellType = valueType.getReportCellType();
            if (reportCellType == ReportCellType.BASE_DATA) {
                // A base-data cell whose dimension has options becomes a new ENUM type listing
                // them. Its display value is then replaced by the member label when both a value
                // and a label exist.
                String[] dimMemberDrop = colDropMap.get(c.getDimensionId());
                if (EmptyUtil.isNoEmpty(dimMemberDrop)) {
                    ReportValueType dimMemberValType = getValType(ReportCellType.ENUM, dimMemberDrop);
                    c.setValueType(dimMemberValType);
                }
                if (EmptyUtil.isEmpty(c.getValue())) {
                    return;
                }
                // The value of a base-data cell must be a Long member id.
                String dimMemberName = dimMemberMap.get((Long) c.getValue());
                if (EmptyUtil.isNoEmpty(dimMemberName)) {
                    c.setDisplayVal(dimMemberName);
                }
            } else if (reportCellType == ReportCellType.MUTI_BASE_DATA) {
                // All multi-base-data cells share the counterparty enum type.
                c.setValueType(connTerPartyValType);
            } else if (reportCellType == ReportCellType.ENUM) {
                // The enum type's value must be a HashMap, and its keys become the option array.
                // After this step the value is no longer a map.
                Map<String, String> value = (HashMap<String, String>) c.getValueType().getValue();
                c.getValueType().setValue(value.keySet().toArray(new String[0]));
            }
        });
    }

    /**
     * Fills both maps for every grouped dimension, with labels of the form "number*name".
     * Dimensions that yield no members add nothing, and their cells later keep their base-data
     * type.
     */
    private void fillDimMemberMap(Map<Long, String[]> colDropMap, Map<Long, String> dimMemberMap, Map<Long, TemplateDim> groupByDim) {
        for (Map.Entry<Long, TemplateDim> entry : groupByDim.entrySet()) {
            TemplateDim templateDim = entry.getValue();
            Long dimensionId = entry.getKey();
            Set<Long> dimMemberIdSet;
            // 期间维取当前报表的全部期间成员
            if (templateDim.getDimType() == DimensionType.PERIOD) {
                // Period dimensions use every current period member of the report rather than the
                // template scope.
                dimMemberIdSet = report.getCurrentAllPeriodMembers().stream().map(DimMember::getId).collect(Collectors.toSet());
            } else {
                dimMemberIdSet = new HashSet<>(templateDim.getMemberScope());
            }
            // Account-type members are not loaded from fpm_member. Each scope id is mapped through
            // FlowType and FlowEnum to "value*name", and ids that map to nothing are left out of
            // both maps.
            if (templateDim.getDimType() == DimensionType.ACCOUNTTYPE) {
                String[] names = templateDim.getMemberScope()
                        .stream()
                        .map(c -> {
                            FlowType flowType = FlowType.getByVid(c);
                            if(Objects.isNull(flowType)) return null;

                            FlowEnum flowEnum = FlowType.convertEnum(flowType);
                            if(Objects.isNull(flowEnum)) return null;

                            return String.join("*", flowEnum.getValue(), flowEnum.getName());
                        }).filter(Objects::nonNull)
                        .toArray(String[]::new);
                colDropMap.put(dimensionId, names);
                List<Long> memberScope = templateDim.getMemberScope();
                memberScope.forEach(
                        item -> {

                            FlowType  flowType = FlowType.getByVid(item);

                            if(Objects.isNull(flowType)){
                                return;
                            }

                            FlowEnum flowEnum = FlowType.convertEnum(flowType);

                            if(Objects.isNull(flowEnum)){
                                return;
                            }

                            String name = String.join("*",flowEnum.getValue(),flowEnum.getName());

                            dimMemberMap.put(item,name);
                        }
                );
                continue;
            }
            // Loads id, number and name of the members in the set, sorted by startdate, so the
            // dropdown options follow that order.
            DynamicObject[] dimMembers = TmcDataServiceHelper.load("fpm_member",
                    String.join(",", "id", "number", "name"),
                    new QFilter[]{new QFilter("id", "in", dimMemberIdSet)}, "startdate");
            if (EmptyUtil.isEmpty(dimMembers)) {
                continue;
            }
            colDropMap.put(dimensionId, Arrays.stream(dimMembers).map(c -> String.join("*", c.getString("number"), c.getString("name"))).toArray(String[]::new));
            Arrays.stream(dimMembers).forEach(c -> {
                dimMemberMap.put(c.getLong("id"), String.join("*", c.getString("number"), c.getString("name")));
            });
        }
    }

    /**
     * 明细表特殊处理数据项中 编码和名称列维度, 只处理首部的列维数据
     *
     * @param template                 模板
     * @param valType                  类型
     * @param groupByDim               组列表
     * @param reportCalcModel          报表计算模型
     * @param tempHeaderDescCalcValLst 临时头说明计算值列表
     * @param maxCol                   最大列
     */
    private void detailReportCalcVal(ReportTemplate template, ReportValueType valType, Map<Long, TemplateDim> groupByDim,
                                     ReportCalcModel reportCalcModel, List<ReportCalcVal> tempHeaderDescCalcValLst, int maxCol) {
        // 维度成员范围.>>>>>>明细表独有<<<<<< ============================
        if (template.getTemplateType() == TemplateType.DETAIL) {
            // Detail templates only. Puts the dimension member range title at row 4, column
            // maxCol+3, the first column that addExtCalcValList fills with options.
            String dimMemberTitle = ResManager.loadKDString("维度成员范围","ReportFormHeaderImportAction_11",TMC_FPM_BUSINESS);
            tempHeaderDescCalcValLst.add(createCalcVal(dimMemberTitle, valType, 4, maxCol + 3, false));
            List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
            // 已存在的维度ID
            Set<Long> dimensionIds = colDimValList.stream().map(ReportCalcVal::getDimensionId).collect(Collectors.toSet());
            int count = 0;
            for (Map.Entry<Long, TemplateDim> entry : groupByDim.entrySet()) {
                if (dimensionIds.contains(entry.getKey())) {
                    continue;
                }
                TemplateDim templateDim = entry.getValue();
                colDimValList.add(createCalcVal(templateDim.getDimensionName(), valType, 1, maxCol + 2 + count, false));
                count++;
            }
        }
    }

    /**
     * Every generated cell is disabled, 1x1, and neither a summary, remark nor data cell. A null
     * value displays as "-".
     */
    private ReportCalcVal createCalcVal(Object value, ReportValueType type, int row, int col, boolean isEnable) {
        ReportCalcVal calcVal = new ReportCalcVal();
        calcVal.setRow(row);
        calcVal.setCol(col);
        calcVal.setValue(value);
        calcVal.setEnable(isEnable);
        calcVal.setSummary(false);
        calcVal.setRemarkCell(false);
        calcVal.setDataCell(false);
        calcVal.setValueType(type);
        calcVal.setDisplayVal(Optional.ofNullable(value).map(Object::toString).orElseGet(()->"-"));
        calcVal.setRowSpan(1);
        calcVal.setColSpan(1);
        calcVal.setDisplayType(DisplayTypeEnum.NORMAR);
        return calcVal;
    }

    /**
     * Wraps a cell type with its options or other payload, which may be null.
     */
    private ReportValueType getValType(ReportCellType cellType, Object val) {
        ReportValueType valType = new ReportValueType();
        valType.setValue(val);
        valType.setReportCellType(cellType);
        return valType;
    }

    /**
     * Turns a 1-based column number into sheet letters. The loop adds up 26, 26², and so on until
     * the sum reaches colIndex, which gives the letter count len. The subtraction below leaves the
     * 0-based position among the len-letter names, written in base 26 with A–Z. For example, 1
     * gives "A", 26 gives "Z", 27 gives "AA" and 5 gives "E". Zero or a negative number gives an
     * empty string.
     */
    public String ITransformation(Integer colIndex) {
        int len = 0;
        int power = 1;
        int pre = 0;
        while (pre < colIndex) {
            power *= 26;
            len++;
            pre = pre + power;
        }
        char[] excelNum = new char[len];
        colIndex = colIndex - (pre - power);
        colIndex--;
        for (int i = 0; i < len; i++) {
            power /= 26;
            excelNum[i] = (char) (65 + colIndex / power);
            colIndex = colIndex % power;
        }
        return String.valueOf(excelNum);
    }
}

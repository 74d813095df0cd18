/*
 * Adds total rows below the column header of detail-template reports that have combining enabled,
 * and can repeat those rows once per subject flow type. execute checks the template type and the
 * combine flag, then runs doBuild for each calculation model, or for the template model when there
 * are none. buildTotalRow first creates zero-valued rows and shifts the existing data down.
 * buildSubjectFlowTotalRow then relabels those rows and copies them for each further flow type,
 * shifting the data again. For statistic templates the report's data list is shifted by the same
 * amounts.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricDataType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.SpecialColorEnum;
import kd.tmc.fpm.common.utils.FpmAssertUtil;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

import org.apache.commons.collections.CollectionUtils;

public class DetailTotalRowBuildAction implements IReportDataProcessAction {
    private FundPlanSystem system;
    private ReportDataSource report;
    /**
     * Every member of every main dimension, keyed by id; when two members share an id the first
     * one met wins. It is used to look up currency member names and metric data types.
     */
    private Map<Object, DimMember> dimMemberMap;

    public DetailTotalRowBuildAction(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
        this.dimMemberMap = this.system.getMainDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, o -> o, (a, b) -> a));
    }


    @Override
    public void execute(ReportModel reportModel) {
        // Only detail templates with combining enabled get total rows; any other template leaves
        // the model unchanged.
        if (this.report.getTemplate().getTemplateType() != TemplateType.DETAIL) {
            return;
        }
        ReportTemplate template = this.report.getTemplate();
        boolean enableCombine = TemplateInfoHelper.hasEnableCombine(template);
        if (!enableCombine) {
            return;
        }
        buildTotalRows(reportModel);
    }

    private void buildTotalRows(ReportModel reportModel) {
        // With no calculation models the template model gets the rows; otherwise each calculation
        // model gets its own set and the template model is left untouched.
        if (CollectionUtils.isEmpty(reportModel.getReportCalcModelList())) {
            doBuild(reportModel.getTemplateModel());
        } else {
            for (ReportCalcModel reportCalcModel : reportModel.getReportCalcModelList()) {
                doBuild(reportCalcModel);
            }
        }
    }

    private void doBuild(ReportCalcModel templateModel) {
        // Order matters: the subject-flow step reads and rewrites the row numbers of these plain
        // total cells in place. Both steps shift the cells already in the data list before the new
        // rows are appended, so the new rows themselves are never shifted.
        List<ReportCalcVal> totalRow = buildTotalRow(templateModel);
        List<ReportCalcVal> subjectTotalRow = buildSubjectFlowTotalRow(templateModel, totalRow);
        if (CollectionUtils.isNotEmpty(totalRow)) {
            templateModel.getDataValList().addAll(totalRow);
        }
        if (CollectionUtils.isNotEmpty(subjectTotalRow)) {
            templateModel.getDataValList().addAll(subjectTotalRow);
        }
    }

    private List<ReportCalcVal> buildSubjectFlowTotalRow(ReportCalcModel reportCalcModel, List<ReportCalcVal> totalRows) {
        ReportTemplate template = this.report.getTemplate();
        // When subject-flow combining is off, an empty list is returned and the plain total rows
        // keep their positions.
        if (!TemplateInfoHelper.hasEnableSubjectFlowCombine(template)) {
            return Lists.newArrayListWithCapacity(0);
        }

        Dimension subjectDim = this.system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        FpmAssertUtil.isNotNull(subjectDim, "system subject dim is null");

        List<AccountMember> allDimMemberList = subjectDim.getAllDimMemberList(AccountMember.class);
        FpmAssertUtil.isNotEmpty(allDimMemberList, "system subject member is null");

        Map<Long, FlowType> flowTypeMap = allDimMemberList.stream().collect(
                Collectors.toMap(AccountMember::getId, AccountMember::getFlowType));

        EnumSet<FlowType> flowTypeEnumSet = EnumSet.noneOf(FlowType.class);
        List<Long> subjectDimIdList = template.getAllTemplateDim().stream()
                .filter(item -> item.getDimType().isSubjectDim())
                .map(TemplateDim::getMemberScope)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // Subject ids come from every subject-type template dimension. Only ids found in the map
        // add a flow type, and repeated flow types collapse in the EnumSet.
        for (Long subjectId : subjectDimIdList) {
            FlowType flowType = flowTypeMap.get(subjectId);
            if (Objects.nonNull(flowType)) {
                flowTypeEnumSet.add(flowType);
            }
        }
        // Net inflow gets its own row when the helper enables it, even if no subject in scope has
        // that flow type.
        if (TemplateInfoHelper.hasEnableNetInFlowTotalRow(template, subjectDim)) {
            flowTypeEnumSet.add(FlowType.NETINFLOW);
        }

        // Flow types are ordered by getOrder. The first takes over the existing total rows and the
        // rest become copies; an empty set leaves everything as it was.
        List<FlowType> sortFlowTypeList = flowTypeEnumSet.stream().sorted(Comparator.comparing(FlowType::getOrder)).collect(Collectors.toList());
        if (sortFlowTypeList.isEmpty()) {
            return Lists.newArrayListWithCapacity(0);
        }

        // FlowEnum entries are matched to flow types by value equal to number, and they supply the
        // label written into virtual cells.
        Map<String, FlowEnum> flowNameMap = Arrays.stream(FlowEnum.values()).collect(Collectors.toMap(FlowEnum::getValue, Functions.identity()));

        int index = 0;
        List<ReportCalcVal> totalRowList = new ArrayList<>(16);

        // Total cells are grouped by row. normalMaxTotalRows is the last row they occupied before
        // relabelling, or 0 when there are none.
        Map<Integer, List<ReportCalcVal>> totalRowMap = totalRows.stream().collect(Collectors.groupingBy(ReportCalcVal::getRow));
        int normalMaxTotalRows = totalRows.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).orElse(0);
        for (Map.Entry<Integer, List<ReportCalcVal>> row : totalRowMap.entrySet()) {
            Integer currentRow = row.getKey();
            List<ReportCalcVal> colList = row.getValue();

            FlowType firstFlowType = sortFlowTypeList.get(0);
            FlowEnum flowEnum = flowNameMap.get(firstFlowType.getNumber());

            // index starts at the row of the first group visited and then runs consecutively, so
            // each group and its copies fill a contiguous block. Example with rows 3 and 4 and
            // three flow types: the first group takes rows 3, 4 and 5, the second takes 6, 7 and
            // 8, and index ends at 9.
            if (index == 0) {
                index = currentRow;
            }
            updateSubjectCellVal(colList, flowEnum, firstFlowType, index);
            index++;

            for (FlowType flowType : sortFlowTypeList) {
                if (flowType == firstFlowType) {
                    continue;
                }
                // Each further flow type gets a fresh copy of the original row, placed at the next
                // index.
                List<ReportCalcVal> reportCalcVals = copyRow(colList);
                updateSubjectCellVal(reportCalcVals, flowNameMap.get(flowType.getNumber()), flowType, index);
                totalRowList.addAll(reportCalcVals);
                index++;
            }
        }

        // Shifts the existing data down by the number of extra rows. Continuing the example: index
        // 9 and normalMaxTotalRows 4 give a toBeOffset of 4, so data that began at row 5 after the
        // first shift now begins at row 9. The shift is skipped when there were no total cells,
        // because index stays 0.
        if (!NumberUtils.equalsZero(index) && !NumberUtils.equalsZero(index - normalMaxTotalRows)) {
            int toBeOffset = index - normalMaxTotalRows - 1;
            updateOffset(reportCalcModel, toBeOffset);
            if (template.getTemplateUse().isStatistic()) {
                // 校准统计表中合计行数
                this.report.getReportDataList().forEach(r -> r.setRow(r.getRow() + toBeOffset));
            }
            return totalRowList;
        }
        return totalRowList;
    }

    /**
     * Moves each cell to the given row and writes the flow's virtual id and name into virtual
     * cells only. Net-inflow rows are coloured differently from other total rows.
     */
    private void updateSubjectCellVal(List<ReportCalcVal> colList, FlowEnum flowEnum, FlowType flowType, int row) {
        for (ReportCalcVal reportCalcVal : colList) {
            reportCalcVal.setRow(row);
            if (reportCalcVal.isVirtualCell()) {
                reportCalcVal.setValue(flowType.getVirtualId());
                reportCalcVal.setDisplayVal(flowEnum.getName());
            }
            SpecialColorEnum specialColor = flowType == FlowType.NETINFLOW ?
                    SpecialColorEnum.NET_IN_FLOW_TOTAL_COLUMN_COLOR : SpecialColorEnum.TOTAL_COLUMN_COLOR;
            reportCalcVal.setSpecialColor(specialColor);
        }
    }

    /**
     * Shifts every cell currently in the model's data list down by offset; cells appended later
     * are not affected.
     */
    private void updateOffset(ReportCalcModel reportCalcModel, int offset) {
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        dataValList.forEach(r -> r.setRow(r.getRow() + offset));
    }

    private List<ReportCalcVal> buildTotalRow(ReportCalcModel reportCalcModel) {
        ReportTemplate template = this.report.getTemplate();
        // Column dimensions that are expanded or flagged for a total row get zero-valued summary
        // cells; other columns get blank or currency-name cells.
        List<Long> needTotalColDimList = template.getColDimList().stream().
                filter(templateDim -> templateDim.isExpand() || templateDim.isTotalRow())
                .map(TemplateDim::getDimensionId).collect(Collectors.toList());

        // This is the bottom header row number; get() throws if the model has no column-dimension
        // cells.
        Integer rowStartIndex = reportCalcModel.getColDimValList().stream().map(ReportCalcVal::getRow)
                .max(Integer::compareTo).get();
        //列维值，筛除横向上有合并的单元格，获取最后一行列维值，即离数据单元格最近的一行
        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList()
                .stream()
                .filter(reportCalcVal -> reportCalcVal.getColSpan() == 1)
                .filter(reportCalcVal -> (reportCalcVal.getRow() + reportCalcVal.getRowSpan() - 1) == rowStartIndex)
                .collect(Collectors.toList());
        // Total rows start right below colRow. Example: a header cell at row 1 spanning 2 rows,
        // plus single-row cells at row 2, gives rowStartIndex 2; all of them are kept, colRow is 2
        // and the first total row is 3.
        int colRow = colDimValList.stream().max(Comparator.comparing(ReportCalcVal::getRow)).map(ReportCalcVal::getRow).orElse(0);
        List<ReportCalcVal> totalRowList = new ArrayList<>(colDimValList.size());
        int countOfRow = 0;

        //获取币别维度
        Optional<TemplateDim> currencyOptional = template.getColDimList().stream()
                .filter(templateDim -> templateDim.getDimType() == DimensionType.CURRENCY)
                .findFirst();
        //是否存在币别维度
        if (currencyOptional.isPresent()) {
            TemplateDim currencyDim = currencyOptional.get();
            //币别维度是否展开
            if (currencyDim.isExpand()) {
                //币别也需要合计
                needTotalColDimList.add(currencyDim.getDimensionId());
                // The shared list is modified here, so currency columns get zero placeholders in
                // the single total row.
                totalRowList.addAll(rowHandleForCurrencyExpand(colDimValList, needTotalColDimList, colRow + 1));
                countOfRow += 1;
            } else {
                // Rows follow the order of the member scope. With two members and colRow 2 the
                // rows are 3 and 4, and countOfRow ends at 2.
                for (int i = 0; i < currencyDim.getMemberScope().size(); i++) {
                    Long currMem = currencyDim.getMemberScope().get(i);
                    //币别不展开时，每个币别成员各添加一行合计
                    totalRowList.addAll(rowHandleForCurrencyNotExpand(colDimValList, needTotalColDimList, currencyDim, i + colRow + 1, currMem));
                    countOfRow += 1;
                }
            }
        } else {
            //无币别维度时只添加一行合计
            totalRowList.addAll(rowHandleForCurrencyExpand(colDimValList, needTotalColDimList, colRow + 1));
            countOfRow += 1;
        }

        // Existing data moves down by the number of total rows before doBuild appends them.
        updateOffset(reportCalcModel, countOfRow);
        if (template.getTemplateUse().isStatistic()) {
            int finalCountOfRow = countOfRow;
            Optional<TemplateDim> hasExpand = template.getColDimList().stream().filter(TemplateDim::isExpand).findFirst();
            // The report's data list is shifted too, by one extra row when any column dimension is
            // expanded.
            if (hasExpand.isPresent()) {
                this.report.getReportDataList().forEach(r -> r.setRow(r.getRow() + finalCountOfRow + 1));
            } else {
                this.report.getReportDataList().forEach(r -> r.setRow(r.getRow() + finalCountOfRow));
            }
        }
        return totalRowList;
    }

    private List<ReportCalcVal> rowHandleForCurrencyNotExpand(List<ReportCalcVal> colDimValList
            , List<Long> needTotalColDimList, TemplateDim currencyDim, int rowIdx, Long currMem) {
        List<ReportCalcVal> result = new ArrayList<>(colDimValList.size());
        for (ReportCalcVal reportCalcVal : colDimValList) {
            ReportCalcVal totalRcv = createNewReportCalcVal(reportCalcVal, rowIdx, needTotalColDimList, currencyDim, currMem);
            result.add(totalRcv);
        }
        return result;
    }

    private List<ReportCalcVal> rowHandleForCurrencyExpand(List<ReportCalcVal> colDimValList
            , List<Long> needTotalColDimList, int rowIdx) {
        List<ReportCalcVal> result = new ArrayList<>(colDimValList.size());
        for (ReportCalcVal reportCalcVal : colDimValList) {
            ReportCalcVal totalRcv = createNewReportCalcVal(reportCalcVal, rowIdx, needTotalColDimList, null, null);
            result.add(totalRcv);
        }
        return result;
    }

    /**
     * Builds one total-row cell under a header cell, keeping its column and virtual flag. Cells
     * under summary headers are marked as total-of-little-summary, which the export formula step
     * uses to choose a currency sum. The first matching branch decides the content: total columns
     * get a zero placeholder, the currency column shows the member name when a member is passed,
     * and other columns stay blank with the header's value type.
     */
    private ReportCalcVal createNewReportCalcVal(ReportCalcVal colRcv, int rowIdx, List<Long> needTotalColDimList, TemplateDim currencyDim, Long currMem) {
        ReportCalcVal totalRcv = new ReportCalcVal();
        totalRcv.setCol(colRcv.getCol());
        totalRcv.setRow(rowIdx);
        totalRcv.setRowSpan(1);
        totalRcv.setColSpan(1);
        totalRcv.setVirtualCell(colRcv.isVirtualCell());
        if (colRcv.isSummary()) {
            totalRcv.setTotalSummaryOfLittleSummary(true);
        }

        Dimension currentDimension = this.system.getMainDimensionByDimensionId(colRcv.getDimensionId());

        if (needTotalColDimList.contains(colRcv.getDimensionId())) {
            ReportValueType type = new ReportValueType();
            if (isMetricAmount(currentDimension, colRcv.getValue())) {
                // 只有指标类型才维护单元格类型，其他维度，如金额、币别、组织、部门可以忽略
                type.setReportCellType(ReportCellType.AMOUNT);
            } else {
                type.setReportCellType(ReportCellType.PERCENT);
            }
            totalRcv.setValue(BigDecimal.ZERO);
            totalRcv.setDisplayVal(totalRcv.getValue().toString());
            totalRcv.setValueType(type);
            totalRcv.setSummary(true);
            totalRcv.setDataCell(true);
            totalRcv.setTotalSummary(true);
        } else if (currencyDim != null && Objects.equals(currencyDim.getDimensionId(), colRcv.getDimensionId())) {
            //币别列显示币别成员名称
            ReportValueType type = new ReportValueType();
            type.setReportCellType(ReportCellType.TEXT);
            // The currency member must exist in a main dimension, otherwise getName is called on
            // null.
            DimMember dimMember = this.dimMemberMap.get(currMem);
            totalRcv.setDisplayVal(dimMember.getName());
            totalRcv.setValue(currMem);
            totalRcv.setDimensionId(currencyDim.getDimensionId());
            totalRcv.setDimensionName(currencyDim.getDimensionName());
            totalRcv.setValueType(type);
        } else {
            totalRcv.setDisplayVal("");
            totalRcv.setValueType(colRcv.getValueType());
        }


        totalRcv.setEnable(false);
        totalRcv.setRemarkCell(false);
        totalRcv.setSpecialColor(SpecialColorEnum.TOTAL_COLUMN_COLOR);
        totalRcv.setDisplayType(DisplayTypeEnum.NORMAR);
        return totalRcv;
    }

    /**
     * Returns true for any non-metric dimension. For metric columns it returns false when the
     * member id is unknown or its data type is PERCENT, and true otherwise.
     */
    private boolean isMetricAmount(Dimension currentDimension, Object memberId) {
        if (!currentDimension.getDimType().isMetric()) {
            return true;
        }
        MetricMember dimMember = (MetricMember) this.dimMemberMap.get(memberId);
        if (dimMember == null) {
            return false;
        }
        if (dimMember.getDataType() != TemplateMetricDataType.PERCENT) {
            return true;
        }
        return false;
    }

    /**
     * Creates new cells with the same field values, so the copies can be moved to other rows
     * without moving the originals.
     */
    private List<ReportCalcVal> copyRow(List<ReportCalcVal> colDimValList) {
        List<ReportCalcVal> result = new ArrayList<>(colDimValList.size());
        for (ReportCalcVal reportCalcVal : colDimValList) {
            ReportCalcVal totalRcv = new ReportCalcVal();
            totalRcv.setDataId(reportCalcVal.getDataId());
            totalRcv.setDimensionId(reportCalcVal.getDimensionId());
            totalRcv.setDimensionName(reportCalcVal.getDimensionName());
            totalRcv.setDisplayVal(reportCalcVal.getDisplayVal());
            totalRcv.setValue(reportCalcVal.getValue());
            totalRcv.setCol(reportCalcVal.getCol());
            totalRcv.setRow(reportCalcVal.getRow());
            totalRcv.setColSpan(reportCalcVal.getColSpan());
            totalRcv.setRowSpan(reportCalcVal.getRowSpan());
            totalRcv.setLevel(reportCalcVal.getLevel());
            totalRcv.setEnable(reportCalcVal.isEnable());
            totalRcv.setSummary(reportCalcVal.isSummary());
            totalRcv.setDataCell(reportCalcVal.isDataCell());
            totalRcv.setRemarkCell(reportCalcVal.isRemarkCell());
            totalRcv.setVirtualCell(reportCalcVal.isVirtualCell());
            totalRcv.setValueType(reportCalcVal.getValueType());
            totalRcv.setFormula(reportCalcVal.getFormula());
            totalRcv.setDisplayType(reportCalcVal.getDisplayType());
            totalRcv.setReferenceCell(reportCalcVal.isReferenceCell());
            totalRcv.setRollCell(reportCalcVal.isRollCell());
            totalRcv.setExcelFormula(reportCalcVal.getExcelFormula());
            totalRcv.setMetric(reportCalcVal.isMetric());
            totalRcv.setBackColor(reportCalcVal.getBackColor());
            totalRcv.setTotalSummary(reportCalcVal.isTotalSummary());
            totalRcv.setUseType(reportCalcVal.getUseType());
            totalRcv.setTotalSummaryOfLittleSummary(reportCalcVal.isTotalSummaryOfLittleSummary());
            totalRcv.setDirty(reportCalcVal.isDirty());
            totalRcv.setSpecialColor(reportCalcVal.getSpecialColor());
            totalRcv.setDimLevel(reportCalcVal.getDimLevel());
            totalRcv.setSourceIdList(reportCalcVal.getSourceIdList());
            result.add(totalRcv);
        }
        return result;
    }
}

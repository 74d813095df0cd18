/*
 * Holds the shared routines for export header helpers: creating header cells with fixed formatting
 * flags, building a value type, finding dimensions in a plan system, and writing cells for custom
 * dimensions. Subclasses combine these to place a label row at row 0 and a value row below it.
 * HEADER_OFFSET_NUM says how far existing report cells are moved down.
 */
package kd.tmc.fpm.business.spread.export.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

public class HeaderCreateHelper {

    /**
     * The number of rows that existing cells are moved down when header rows are added above them.
     */
    public final static Integer HEADER_OFFSET_NUM = 3;


    /**
     * Creates a single-span, non-summary, non-data, non-remark cell. isEnable is false for label
     * cells and true for value cells in this code.
     */
    protected static ReportCalcVal createCalcVal(Object value, ReportValueType type, int row, int col, boolean isEnable) {
        ReportCalcVal calcVal = new ReportCalcVal();
        calcVal.setRow(row);
        calcVal.setCol(col);
        calcVal.setValue(value);
        calcVal.setEnable(isEnable);
        calcVal.setSummary(false);
        calcVal.setRemarkCell(false);
        calcVal.setDataCell(false);
        calcVal.setValueType(type);
        // A null value is shown as "-". Any other value is shown as its toString().
        calcVal.setDisplayVal(Optional.ofNullable(value).map(Object::toString).orElse("-"));
        calcVal.setRowSpan(1);
        calcVal.setColSpan(1);
        calcVal.setDisplayType(DisplayTypeEnum.NORMAR);
        return calcVal;
    }

    protected static ReportValueType getValType(ReportCellType cellType, Object val) {
        ReportValueType valType = new ReportValueType();
        valType.setValue(val);
        valType.setReportCellType(cellType);
        return valType;
    }

    /**
     * Returns any non-null dimension of the given type, or empty when none matches.
     */
    protected static Optional<Dimension> seekDim(DimensionType dimType, FundPlanSystem system) {
        return system.getDimList().stream().filter(Objects::nonNull)
                .filter(dim -> dim.getDimType() == dimType).findAny();
    }

    protected static Optional<Dimension> seekCustomDim(String customNumber, FundPlanSystem system) {
        return system.getDimList().stream().filter(Objects::nonNull)
                .filter(dim -> dim.getNumber().equals(customNumber)).findAny();
    }


    /**
     * Null ids are skipped. The remaining ids are mapped to member names and joined with commas in
     * list order.
     */
    protected static String getMemberStr(List<Long> memberIds, Map<Long, DimMember> dimMemberMap) {
        return memberIds.stream().filter(Objects::nonNull).map(dimMemberMap::get).map(DimMember::getName)
                .collect(Collectors.joining(","));
    }

    /**
     * For each CUSTOM dimension in the plan system, adds a name label on row 0 and a member-list
     * value at (row, col). The label's column is the label list's current size, so the label and
     * value only line up when both lists have grown together. col is advanced only locally, and
     * nothing is returned.
     */
    protected static void addCustomCalcVals(List<ReportCalcVal> headerDescCalcVals, List<ReportCalcVal> headerValCalcVals,
                                            Integer row, Integer col, FundPlanSystem system,
                                            AnalysisHeader headerInfo, Map<Long, DimMember> dimMemberMap) {
        List<Dimension> customDimensions = system.getDimList().stream().filter(Objects::nonNull)
                .filter(dim -> dim.getDimType() == DimensionType.CUSTOM).collect(Collectors.toList());

        if (EmptyUtil.isEmpty(customDimensions)) {
            return;
        }

        ReportValueType textType = getValType(ReportCellType.TEXT, null);
        for (Dimension customDimension : customDimensions) {
            String number = customDimension.getNumber();
            List<Long> memberIdList = getCustomMemberList(headerInfo.getCustomDimension(), number);

            headerDescCalcVals.add(
                    createCalcVal(customDimension.getName(), textType, 0, headerDescCalcVals.size(), false));

            // A dimension with no chosen members shows "-".
            String memberStr = "-";
            if (EmptyUtil.isNoEmpty(memberIdList)) {
                memberStr = getMemberStr(memberIdList, dimMemberMap);
            }
            ReportCalcVal settlementCalcVal = createCalcVal(memberStr, textType, row, col++, true);
            headerValCalcVals.add(settlementCalcVal);
        }
    }

    /**
     * 获取自定义维度成员
     */
    protected static List<Long> getCustomMemberList(Map<String, List<Long>> customDimension, String number) {
        // Returns an empty list when the map is empty or lacks the number. Otherwise it returns
        // the list stored under that key.
        if (EmptyUtil.isEmpty(customDimension)) {
            return Collections.emptyList();
        }
        if (!customDimension.containsKey(number)) {
            return Collections.emptyList();
        }
        return customDimension.get(number);
    }



}

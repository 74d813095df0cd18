/*
 * Converts report cell state into an AuxiliaryCellStyleInfo in two ways: from a ReportCalcVal plus
 * the dimension area the cell sits in, or by decoding a Base64 string whose bits mark the same
 * fields. The first path picks a horizontal alignment from the area, lets the cell's value type
 * override it, and derives the remaining flags and enums from the cell. The second path reads each
 * boolean from the first bit of its range in AuxiliaryCellStyleInfo.bitRangeMap, and reads each
 * enum and the level from the whole range through BitSetConverter. Both paths call the same
 * fourteen builder setters, so a decoded style carries the same fields as one built from a cell.
 */
package kd.tmc.fpm.business.spread.generator;

import java.util.Base64;
import java.util.BitSet;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.SpecialColorEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;
import kd.tmc.fpm.spread.widget.style.HorizontalAlignEnum;
import kd.tmc.fpm.spread.widget.style.VerticalAlignEnum;

public class AuxiliaryCellStyleConvert implements ICellStyleInfoConvert {

    @Override
    public AuxiliaryCellStyleInfo toAuxiliaryCellStyle(ReportCalcVal reportCalcVal, CellDimTypeEnum cellDimType) {
        // 维度默认居中，指标右对齐，数据默认左对齐
        HorizontalAlignEnum horizontalAlign = HorizontalAlignEnum.Center;
        // A row-dimension cell is left-aligned only when it spans at most one column; a row header
        // spanning two or more columns keeps the centred default.
        if (cellDimType == CellDimTypeEnum.ROWDIMS && reportCalcVal.getColSpan() <= 1) {
            horizontalAlign = HorizontalAlignEnum.LEFT;
        } else if (cellDimType == CellDimTypeEnum.DATADIMS) {
            horizontalAlign = HorizontalAlignEnum.LEFT;
        } else if (cellDimType == CellDimTypeEnum.EXTDIMS && (reportCalcVal.getValueType().getReportCellType() != ReportCellType.TEXT
                || !"==".equals(reportCalcVal.getDisplayVal()) )) {
            // 扩展列中的文本默认左对齐
            horizontalAlign = HorizontalAlignEnum.LEFT;
        }
        // This check runs after the area checks, so the value type wins: an AMOUNT cell in a
        // row-dimension area ends up right-aligned, not left. A DATE cell is centred whatever its
        // area. In the extension area, only a TEXT cell whose display value is exactly "==" keeps
        // the centred default.
        ReportCellType reportCellType = reportCalcVal.getValueType().getReportCellType();
        if (reportCellType == ReportCellType.AMOUNT || reportCellType == ReportCellType.PERCENT) {
            // 金额、百分比单元格右对齐
            horizontalAlign = HorizontalAlignEnum.RIGHT;
        }else if (reportCellType == ReportCellType.DATE) {
            // 日期居中
            horizontalAlign = HorizontalAlignEnum.Center;
        }
        // Several flags are derived rather than copied. Lock is the inverse of isEnable. The span
        // flags are true only for spans of two or more. Formula is set when the formula is
        // non-empty, and emptyValue when the value is empty. Vertical alignment is always centred,
        // and the level is narrowed to short, so a level outside the short range wraps.
        AuxiliaryCellStyleInfo auxiliaryCellStyle = new AuxiliaryCellStyleInfo.AuxiliaryCellStyleInfoBuilder()
                .setLock(!reportCalcVal.isEnable())
                .setSummary(reportCalcVal.isSummary())
                .setColSpanUp1(reportCalcVal.getColSpan() > 1)
                .setRowSpanUp1(reportCalcVal.getRowSpan() > 1)
                .setFormula(EmptyUtil.isNoEmpty(reportCalcVal.getFormula()))
                .setReferenceCell(reportCalcVal.isReferenceCell())
                .setEmptyValue(EmptyUtil.isEmpty(reportCalcVal.getValue()))
                .setReprotCellType(reportCalcVal.getValueType().getReportCellType())
                .setDisplayType(reportCalcVal.getDisplayType())
                .setCellDimType(cellDimType)
                .setVerticalAlign(VerticalAlignEnum.Center)
                .setHorizontalAlign(horizontalAlign)
                .setSpecialColor(reportCalcVal.getSpecialColor())
                .setLevel((short) reportCalcVal.getLevel())
                .build();
        return auxiliaryCellStyle;
    }

    @Override
    public AuxiliaryCellStyleInfo toAuxiliaryCellStyle(String cellStyleBitSetMark) {
        // Base64.getDecoder rejects a string that is not Base64 with IllegalArgumentException.
        // BitSet.valueOf reads the bytes little-endian, so bit n comes from byte n/8, bit n%8.
        BitSet bitSet = BitSet.valueOf(Base64.getDecoder().decode(cellStyleBitSetMark));
        AuxiliaryCellStyleInfo auxiliaryCellStyle = new AuxiliaryCellStyleInfo.AuxiliaryCellStyleInfoBuilder()
                .setLock(bitSet.get(AuxiliaryCellStyleInfo.bitRangeMap.get("LOCK_BIT_MARK")[0]))
                .setSummary(bitSet.get(AuxiliaryCellStyleInfo.bitRangeMap.get("SUMMARY_BIT_MARK")[0]))
                .setColSpanUp1(bitSet.get(AuxiliaryCellStyleInfo.bitRangeMap.get("COLSPANUP1_BIT_MARK")[0]))
                .setRowSpanUp1(bitSet.get(AuxiliaryCellStyleInfo.bitRangeMap.get("ROWSPANUP1_BIT_MARK")[0]))
                .setFormula(bitSet.get(AuxiliaryCellStyleInfo.bitRangeMap.get("FORMULA_BIT_MARK")[0]))
                .setReferenceCell(bitSet.get(AuxiliaryCellStyleInfo.bitRangeMap.get("REFERENCE_BIT_MARK")[0]))
                .setEmptyValue(bitSet.get(AuxiliaryCellStyleInfo.bitRangeMap.get("EMPTYVAL_BIT_MARK")[0]))
                .setReprotCellType(new BitSetConverter<ReportCellType>(bitSet).getValue(bs -> {
                    Integer[] range = AuxiliaryCellStyleInfo.bitRangeMap.get("REPORTCELLTYPE_BIT_MARK");
                    // bs.get(from, to) copies the bits from range[0] through the last range index
                    // into a new BitSet that starts at 0, so a range of {10, 11, 12} becomes bits
                    // 0 to 2. Only the first and last entries are used, which treats the range as
                    // contiguous and ascending.
                    Integer markIndex = BitSetConverter.getMarkIndex(bs.get(range[0], range[range.length - 1] + 1), range.length);
                    // A mark index of 0 decodes as null, and real values sit one higher, hence the
                    // lookup with markIndex - 1; the same rule holds for every enum field below.
                    if (markIndex == 0) {
                        return null;
                    }
                    return ReportCellType.getReportCellType(markIndex - 1);
                }))
                .setDisplayType(new BitSetConverter<DisplayTypeEnum>(bitSet).getValue(bs -> {
                    Integer[] range = AuxiliaryCellStyleInfo.bitRangeMap.get("DISPLAYTYPE_BIT_MARK");
                    Integer markIndex = BitSetConverter.getMarkIndex(bs.get(range[0], range[range.length - 1] + 1), range.length);
                    if (markIndex == 0) {
                        return null;
                    }
                    return DisplayTypeEnum.getDisplayType(markIndex - 1);
                }))
                .setCellDimType(new BitSetConverter<CellDimTypeEnum>(bitSet).getValue(bs -> {
                    Integer[] range = AuxiliaryCellStyleInfo.bitRangeMap.get("CELLDIMTYPE_BIT_MARK");
                    Integer markIndex = BitSetConverter.getMarkIndex(bs.get(range[0], range[range.length - 1] + 1), range.length);
                    if (markIndex == 0) {
                        return null;
                    }
                    return CellDimTypeEnum.getCellDimType(markIndex - 1);
                }))
                .setVerticalAlign(new BitSetConverter<VerticalAlignEnum>(bitSet).getValue(bs -> {
                    Integer[] range = AuxiliaryCellStyleInfo.bitRangeMap.get("VERTICALALIGN_BIT_MARK");
                    Integer markIndex = BitSetConverter.getMarkIndex(bs.get(range[0], range[range.length - 1] + 1), range.length);
                    if (markIndex == 0) {
                        return null;
                    }
                    return VerticalAlignEnum.getVerticalAlign(markIndex - 1);
                }))
                .setHorizontalAlign(new BitSetConverter<HorizontalAlignEnum>(bitSet).getValue(bs -> {
                    Integer[] range = AuxiliaryCellStyleInfo.bitRangeMap.get("HORIZONALIGN_BIT_MARK");
                    Integer markIndex = BitSetConverter.getMarkIndex(bs.get(range[0], range[range.length - 1] + 1), range.length);
                    if (markIndex == 0) {
                        return null;
                    }
                    return HorizontalAlignEnum.getHorizontalAlign(markIndex - 1);
                }))
                .setSpecialColor(new BitSetConverter<SpecialColorEnum>(bitSet).getValue(bs -> {
                    Integer[] range = AuxiliaryCellStyleInfo.bitRangeMap.get("SPECIALCOLOR_BIT_MARK");
                    Integer markIndex = BitSetConverter.getMarkIndex(bs.get(range[0], range[range.length - 1] + 1), range.length);
                    if (markIndex == 0) {
                        return null;
                    }
                    return SpecialColorEnum.getSpecialColor(markIndex - 1);
                }))
                .setLevel(new BitSetConverter<Short>(bitSet).getValue(bs -> {
                    // Unlike the enum fields, the level has no zero-means-null rule and no offset:
                    // the mark index is the level itself, so 0 decodes as level 0.
                    Integer[] range = AuxiliaryCellStyleInfo.bitRangeMap.get("LEVEL_BIT_MARK");
                    Integer markIndex = BitSetConverter.getMarkIndex(bs.get(range[0], range[range.length - 1] + 1), range.length);
                    return markIndex.shortValue();
                }))
                .build();
        return auxiliaryCellStyle;
    }
}

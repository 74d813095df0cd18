/*
 * Holds a report cell's display facts (lock, summary, spans, formula, reference, empty value, cell
 * type, display type, dimension type, alignment, special colour and level), filled through the
 * nested builder. toBitSetMark packs every fact into bits 0 to 30 at the indexes bitRangeMap gives
 * and encodes the bytes as Base64. generateStyle turns some of them into a CellStyleInfo for the
 * sheet. The span, formula, reference, display type and level facts only go into the mark.
 */
package kd.tmc.fpm.business.spread.generator;

import java.util.Base64;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.SpecialColorEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;
import kd.tmc.fpm.spread.widget.style.HorizontalAlignEnum;
import kd.tmc.fpm.spread.widget.style.VerticalAlignEnum;

/**
 * The facts a cell's style is drawn from. They pack into a bit set kept on the cell as a Base64
 * mark, and give the cell's style.
 */
public class AuxiliaryCellStyleInfo {

    /**
     * Bit indexes of each fact in the mark. An enum takes a range and is kept as ordinal + 1, so
     * that 0 means not set.
     */
    public static final Map<String, Integer[]> bitRangeMap = new HashMap<>(16);

    /**
     * Background colours chosen by generateStyle, followed by the normal and empty-value font
     * colours.
     */
    private static final String HEADER_BACK_COLOR = "#F2F2F2";
    private static final String SUMMARY_BACK_COLOR = "#FFF8E6";
    private static final String LOCK_BACK_COLOR = "#F7F7F7";
    private static final String EDIT_BACK_COLOR = "#FFFFFF";
    private static final String FONT_COLOR = "#000000";
    private static final String EMPTY_FONT_COLOR = "#999999";

    static {
        // Boolean facts take one bit each at indexes 0 to 6; the enum and level ranges follow
        // without overlap up to index 30.
        bitRangeMap.put("LOCK_BIT_MARK", new Integer[]{0});
        bitRangeMap.put("SUMMARY_BIT_MARK", new Integer[]{1});
        bitRangeMap.put("COLSPANUP1_BIT_MARK", new Integer[]{2});
        bitRangeMap.put("ROWSPANUP1_BIT_MARK", new Integer[]{3});
        bitRangeMap.put("FORMULA_BIT_MARK", new Integer[]{4});
        bitRangeMap.put("REFERENCE_BIT_MARK", new Integer[]{5});
        bitRangeMap.put("EMPTYVAL_BIT_MARK", new Integer[]{6});
        // Range widths cap the enums: three bits hold ordinal + 1 up to 7, two bits up to 3, four
        // bits up to 15; the eight level bits hold 0 to 255.
        bitRangeMap.put("REPORTCELLTYPE_BIT_MARK", new Integer[]{7, 8, 9});
        bitRangeMap.put("DISPLAYTYPE_BIT_MARK", new Integer[]{10, 11});
        bitRangeMap.put("CELLDIMTYPE_BIT_MARK", new Integer[]{12, 13, 14});
        bitRangeMap.put("VERTICALALIGN_BIT_MARK", new Integer[]{15, 16});
        bitRangeMap.put("HORIZONALIGN_BIT_MARK", new Integer[]{17, 18});
        bitRangeMap.put("SPECIALCOLOR_BIT_MARK", new Integer[]{19, 20, 21, 22});
        bitRangeMap.put("LEVEL_BIT_MARK", new Integer[]{23, 24, 25, 26, 27, 28, 29, 30});
    }

    private boolean lock;
    private boolean summary;
    private boolean colSpanUp1;
    private boolean rowSpanUp1;
    private boolean formula;
    private boolean referenceCell;
    private boolean emptyValue;
    private ReportCellType reprotCellType;
    private DisplayTypeEnum displayType;
    private CellDimTypeEnum cellDimType;
    private VerticalAlignEnum verticalAlign;
    private HorizontalAlignEnum horizontalAlign;
    private SpecialColorEnum specialColor;
    /**
     * Written to the mark through its low eight bits only.
     */
    private short level;

    /**
     * Only the builder creates instances.
     */
    private AuxiliaryCellStyleInfo() {
    }

    /**
     * @return the facts packed into a bit set, as Base64
     */
    public String toBitSetMark() {
        // 31 is only an initial size hint; each boolean fact sets or clears its single bit.
        BitSet bitSet = new BitSet(31);
        bitSet.set(bitRangeMap.get("LOCK_BIT_MARK")[0], lock);
        bitSet.set(bitRangeMap.get("SUMMARY_BIT_MARK")[0], summary);
        bitSet.set(bitRangeMap.get("COLSPANUP1_BIT_MARK")[0], colSpanUp1);
        bitSet.set(bitRangeMap.get("ROWSPANUP1_BIT_MARK")[0], rowSpanUp1);
        bitSet.set(bitRangeMap.get("FORMULA_BIT_MARK")[0], formula);
        bitSet.set(bitRangeMap.get("REFERENCE_BIT_MARK")[0], referenceCell);
        bitSet.set(bitRangeMap.get("EMPTYVAL_BIT_MARK")[0], emptyValue);
        setEnum(bitSet, "REPORTCELLTYPE_BIT_MARK", reprotCellType);
        setEnum(bitSet, "DISPLAYTYPE_BIT_MARK", displayType);
        setEnum(bitSet, "CELLDIMTYPE_BIT_MARK", cellDimType);
        setEnum(bitSet, "VERTICALALIGN_BIT_MARK", verticalAlign);
        setEnum(bitSet, "HORIZONALIGN_BIT_MARK", horizontalAlign);
        setEnum(bitSet, "SPECIALCOLOR_BIT_MARK", specialColor);
        // setMarkIndex writes only as many low bits as the range has, so a level of 300 is stored
        // as 44.
        BitSetConverter.setMarkIndex(bitSet, bitRangeMap.get("LEVEL_BIT_MARK"), level);
        // toByteArray stops at the highest set bit, so the mark's length varies; a reader must
        // take missing trailing bytes as zero bits.
        return Base64.getEncoder().encodeToString(bitSet.toByteArray());
    }

    private static void setEnum(BitSet bitSet, String mark, Enum<?> value) {
        // Ordinal + 1 keeps 0 free for null: a value with ordinal 1 is stored as 2, clearing the
        // range's first bit and setting its second.
        BitSetConverter.setMarkIndex(bitSet, bitRangeMap.get(mark), value == null ? 0 : value.ordinal() + 1);
    }

    /**
     * The style these facts give: headers and summaries shaded, locked cells greyed, a special
     * colour over all; amounts and percents formatted, an empty number shown grey.
     */
    public CellStyleInfo generateStyle() {
        CellStyleInfo style = new CellStyleInfo();
        // Only the lock flag and, when set, the alignments carry over directly; null alignments
        // leave the style's defaults.
        style.setL(lock);
        if (horizontalAlign != null) {
            style.setHa(horizontalAlign);
        }
        if (verticalAlign != null) {
            style.setVa(verticalAlign);
        }
        // Header cells of the row or column dimension area come first, then summary, then locked,
        // else the editable white; a special colour replaces whichever was picked.
        String backColor;
        if (cellDimType == CellDimTypeEnum.COLDIMS || cellDimType == CellDimTypeEnum.ROWDIMS) {
            backColor = HEADER_BACK_COLOR;
        } else if (summary) {
            backColor = SUMMARY_BACK_COLOR;
        } else if (lock) {
            backColor = LOCK_BACK_COLOR;
        } else {
            backColor = EDIT_BACK_COLOR;
        }
        if (specialColor != null) {
            backColor = specialColor.getColor();
        }
        style.setBkc(backColor);
        // Grey font only for an amount or percent cell flagged empty; every other cell, text
        // included, gets black.
        boolean number = reprotCellType == ReportCellType.AMOUNT || reprotCellType == ReportCellType.PERCENT;
        style.setFrc(number && emptyValue ? EMPTY_FONT_COLOR : FONT_COLOR);
        // Amounts and percents get two decimals with thousands separators, percents with the
        // percent sign; other cell types get no format set.
        if (reprotCellType == ReportCellType.AMOUNT) {
            style.setFm("#,##0.00");
        } else if (reprotCellType == ReportCellType.PERCENT) {
            style.setFm("#,##0.00%");
        }
        return style;
    }

    public boolean isLock() {
        return lock;
    }

    public boolean isSummary() {
        return summary;
    }

    public short getLevel() {
        return level;
    }

    /**
     * Builds the facts one by one.
     */
    public static class AuxiliaryCellStyleInfoBuilder {

        /**
         * One instance per builder, filled in place by the setters.
         */
        private final AuxiliaryCellStyleInfo info = new AuxiliaryCellStyleInfo();

        public AuxiliaryCellStyleInfoBuilder setLock(boolean lock) {
            info.lock = lock;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setSummary(boolean summary) {
            info.summary = summary;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setColSpanUp1(boolean colSpanUp1) {
            info.colSpanUp1 = colSpanUp1;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setRowSpanUp1(boolean rowSpanUp1) {
            info.rowSpanUp1 = rowSpanUp1;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setFormula(boolean formula) {
            info.formula = formula;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setReferenceCell(boolean referenceCell) {
            info.referenceCell = referenceCell;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setEmptyValue(boolean emptyValue) {
            info.emptyValue = emptyValue;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setReprotCellType(ReportCellType reprotCellType) {
            info.reprotCellType = reprotCellType;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setDisplayType(DisplayTypeEnum displayType) {
            info.displayType = displayType;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setCellDimType(CellDimTypeEnum cellDimType) {
            info.cellDimType = cellDimType;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setVerticalAlign(VerticalAlignEnum verticalAlign) {
            info.verticalAlign = verticalAlign;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setHorizontalAlign(HorizontalAlignEnum horizontalAlign) {
            info.horizontalAlign = horizontalAlign;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setSpecialColor(SpecialColorEnum specialColor) {
            info.specialColor = specialColor;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setLevel(short level) {
            info.level = level;
            return this;
        }

        /**
         * Returns the builder's own instance rather than a new one, so setters called afterwards
         * still change it and every build call returns the same object.
         */
        public AuxiliaryCellStyleInfo build() {
            return info;
        }
    }
}

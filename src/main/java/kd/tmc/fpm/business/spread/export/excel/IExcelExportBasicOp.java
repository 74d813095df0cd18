/*
 * Default Apache POI helpers shared by Excel exporters: sheet creation with a cleaned,
 * position-prefixed name, cell-range merging, freeze panes, a percent number format and
 * column-width clamping. None of them keeps state, so implementers call them in whatever order POI
 * needs while building an XSSFWorkbook, with width adjustment after cell values are written.
 */
package kd.tmc.fpm.business.spread.export.excel;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public interface IExcelExportBasicOp {

    /**
     * Lower and upper bounds, in POI column-width units (1/256 of a character width), that
     * adaptiveWidth clamps to.
     */
    public static final Integer MIN_COL_WIDTH = 2474;

    public static final Integer MAX_COL_WIDTH = 6570;

    /**
     * Inside the brackets the pipe signs are literal members too, so pipes are replaced along with
     * / " ' \ * ? : [ and ].
     */
    public static final String ILLEGAL_CHARACTER_REGEX = "[/|\"|'|\\\\|*|?|:|\\[|\\]]";

    default XSSFSheet createSheet(XSSFWorkbook wb, String name) {
        // name must be non-null, since replaceAll runs before the emptiness check.
        name = name.replaceAll(ILLEGAL_CHARACTER_REGEX, " ");
        // The 1-based position of the new sheet keeps names unique even when two inputs clean to
        // the same text; the third sheet named "a/b" becomes "3_a b".
        int index = wb.getNumberOfSheets() + 1;
        XSSFSheet sheet;
        if (EmptyUtil.isNotEmpty(name)) {
            sheet = wb.createSheet(String.format("%s_%s", index, name));
        } else {
            sheet = wb.createSheet(String.format("sheet_%s", index));
        }
        return sheet;
    }

    /**
     * 单元格合并
     *
     * @param sheet
     * @param firstRow
     * @param lastRow
     * @param firstCol
     * @param lastCol
     */
    default void mergeCellRegion(XSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol) {
        CellRangeAddress region = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        sheet.addMergedRegion(region);
    }

    /**
     * 冻结行列
     *
     * @param sheet
     * @param fzColInx
     * @param fzRowInx
     */
    default void freezeRegion(XSSFSheet sheet, int fzColInx, int fzRowInx) {
        sheet.createFreezePane(fzColInx, fzRowInx);
    }

    default void customStyles(XSSFCellStyle xssfCellStyle, Cell cell, XSSFWorkbook xssfWB) {
        if (cell.getCellType() == CellTypeEnum.PERCENT) {
            XSSFCreationHelper creationHelper = xssfWB.getCreationHelper();
            // This Excel format multiplies by 100 for display, so percent cells are expected to
            // hold fractions: 0.1234 shows as 12.34%.
            xssfCellStyle.setDataFormat(creationHelper.createDataFormat().getFormat("#,##0.00%"));
        }
    }

    /**
     * 自适应宽度
     *
     * @param sheet 当前sheet
     * @param col   当前列
     */
    default void adaptiveWidth(XSSFSheet sheet, int col) {
        // Auto-sizing counts merged cells, then the width is clamped or padded by one character:
        // 1000 becomes 2474, 8000 becomes 6570, and 3000 becomes 3256.
        sheet.autoSizeColumn(col, true);
        int cellWidth = sheet.getColumnWidth(col);
        if (cellWidth < MIN_COL_WIDTH) {
            sheet.setColumnWidth(col, MIN_COL_WIDTH);
        } else if (cellWidth > MAX_COL_WIDTH) {
            sheet.setColumnWidth(col, MAX_COL_WIDTH);
        } else {
            sheet.setColumnWidth(col, cellWidth + 256);
        }
    }

}

package kd.tmc.fpm.business.utils;

import java.math.BigDecimal;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Reading of cells of imported workbooks (rows and columns counted from 0).
 */
public class POIHelper {

    private POIHelper() {
    }

    /**
     * The value of the cell: a date for a date-formatted number, a decimal for another number, the
     * text, the boolean, or the cached result of a formula; null for a blank or missing cell.
     */
    public static Object getCellValue(int row, int col, Sheet sheet) {
        Cell cell = getCell(row, col, sheet);
        return cell == null ? null : getCellValue(cell);
    }

    /**
     * The value of the cell, as {@link #getCellValue(int, int, Sheet)} gives it.
     */
    public static Object getCellValue(Cell cell) {
        // A formula cell is read by the type of its cached result; the formula is not evaluated
        // again.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case NUMERIC:
                // Dates are stored as numbers, so the date format is checked before the plain
                // number reading.
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                }
                double number = cell.getNumericCellValue();
                // Whole numbers within long range become scale-0 decimals, e.g. 12.0 gives 12, not
                // 12.0; others go through valueOf, so 0.1 stays 0.1.
                return number == Math.rint(number) && Math.abs(number) < Long.MAX_VALUE
                        ? BigDecimal.valueOf((long) number) : BigDecimal.valueOf(number);
            case STRING:
                return cell.getStringCellValue();
            case BOOLEAN:
                return cell.getBooleanCellValue();
            // Blank, error and other cell types give null.
            default:
                return null;
        }
    }

    /**
     * The style of the cell; the workbook's default style for a missing cell.
     */
    public static CellStyle getCellStyle(int row, int col, Sheet sheet) {
        Cell cell = getCell(row, col, sheet);
        // Style index 0 is the workbook's default style, so a missing cell still yields a style.
        return cell == null ? sheet.getWorkbook().getCellStyleAt(0) : cell.getCellStyle();
    }

    /**
     * Whether every cell of the row from the first to the last column (both included) is blank.
     */
    public static boolean isEmptyRow(Sheet sheet, int row, int firstCol, int lastCol) {
        for (int col = firstCol; col <= lastCol; col++) {
            Object value = getCellValue(row, col, sheet);
            // Cells holding only spaces count as blank; a false boolean or 0 does not.
            if (value != null && !value.toString().trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static Cell getCell(int row, int col, Sheet sheet) {
        Row sheetRow = sheet.getRow(row);
        // A missing row or cell gives null; nothing is created in the sheet.
        return sheetRow == null ? null : sheetRow.getCell(col);
    }
}

package kd.tmc.fpm.spread.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * Turns sheet operations into commands for the sheet control: each command is a method name and
 * its parameters, handed to the sender the form gives (which calls the control on the client).
 */
public class SpreadCommandInvoker {

    /**
     * Every public method sends exactly one command through this, so commands reach the control in
     * call order.
     */
    private final BiConsumer<String, Object> sender;

    /**
     * @param sender receives each command's method name and parameters, in the order they are made
     */
    public SpreadCommandInvoker(BiConsumer<String, Object> sender) {
        this.sender = sender;
    }

    /**
     * Writes the cells' values: the shown value where there is one, else the value.
     */
    public void updateCellValue2(List<Cell> cells) {
        List<Map<String, Object>> params = new ArrayList<>(cells.size());
        for (Cell cell : cells) {
            // Null cells are skipped here only; the other cell methods throw on a null element.
            if (cell == null) {
                continue;
            }
            Map<String, Object> param = position(cell.getRow(), cell.getCol());
            // Only a null shown value falls back to the kept value.
            param.put("v", cell.getDisplayValue() != null ? cell.getDisplayValue() : cell.getValue());
            params.add(param);
        }
        sender.accept("updateCellValue", params);
    }

    /**
     * Makes the cells pick their value from a list: a base-data lookup (f7) and, with dropDown, a
     * fixed drop-down list.
     */
    public void setFListCells(List<Cell> cells, boolean f7, boolean dropDown) {
        // The same f7 and dropDown flags go with every cell, so cells needing different settings
        // take separate calls.
        List<Map<String, Object>> params = new ArrayList<>(cells.size());
        for (Cell cell : cells) {
            Map<String, Object> param = position(cell.getRow(), cell.getCol());
            param.put("f7", f7);
            param.put("dropDown", dropDown);
            // The cell's widgetValue goes as it stands, null included.
            param.put("widget", cell.getWidgetValue());
            params.add(param);
        }
        sender.accept("setFListCells", params);
    }

    /**
     * Areas pass through unchanged; their keys are those of SetDisplayContentMethod.
     */
    public void setStatusBarText(List<Map<String, Object>> areas) {
        sender.accept("setStatusBarText", areas);
    }

    public void setFormula(List<FormulaCell> formulaCells) {
        List<Map<String, Object>> params = new ArrayList<>(formulaCells.size());
        for (FormulaCell formulaCell : formulaCells) {
            // The place sent is the one copied when the formula cell was made, which may differ
            // from the cell's current place.
            Map<String, Object> param = position(formulaCell.getRow(), formulaCell.getCol());
            param.put("f", formulaCell.getFormula());
            params.add(param);
        }
        sender.accept("setFormula", params);
    }

    /**
     * Deletes the given rows and columns.
     */
    public void deleteRowCol(List<Integer> rows, List<Integer> cols) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("rows", rows);
        param.put("cols", cols);
        sender.accept("deleteRowCol", param);
    }

    /**
     * Appends the given numbers of rows and columns.
     */
    public void appendRowCols(int rowCount, int colCount) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("rowCount", rowCount);
        param.put("colCount", colCount);
        sender.accept("appendRowCols", param);
    }

    public void setRowsVisible(List<Integer> rows, Boolean visible) {
        sender.accept("setRowsVisible", indexes(rows, "visible", visible));
    }

    public void setColumnsVisible(List<Integer> cols, Boolean visible) {
        sender.accept("setColumnsVisible", indexes(cols, "visible", visible));
    }

    public void setRowsHeight(List<Integer> rows, int height) {
        sender.accept("setRowsHeight", indexes(rows, "height", height));
    }

    public void setColumnsWidth(List<Integer> cols, int width) {
        sender.accept("setColumnsWidth", indexes(cols, "width", width));
    }

    /**
     * Auto fit is always asked for; no call turns it off.
     */
    public void autoFitColumns(List<Integer> cols) {
        sender.accept("autoFitColumns", indexes(cols, "autoFit", true));
    }

    /**
     * Draws each cell's style: colours, format, alignment and lock.
     */
    public void setCellStyle(List<Cell> cells) {
        List<Map<String, Object>> params = new ArrayList<>(cells.size());
        for (Cell cell : cells) {
            // A cell without style info throws here.
            CellStyleInfo style = cell.getStyleInfo();
            Map<String, Object> param = position(cell.getRow(), cell.getCol());
            param.put("bkc", style.getBkc());
            param.put("frc", style.getFrc());
            param.put("fm", style.getFm());
            param.put("ha", style.getHa());
            param.put("va", style.getVa());
            // The lock sent is the cell's own flag; the style's l is not read.
            param.put("l", cell.isLock());
            params.add(param);
        }
        sender.accept("setCellStyle", params);
    }

    /**
     * Merges each cell with the cells its row and column spans cover.
     */
    public void setCellSpan(List<Cell> cells) {
        List<Map<String, Object>> params = new ArrayList<>(cells.size());
        for (Cell cell : cells) {
            // A span of 1 in both directions leaves the cell unmerged.
            Map<String, Object> param = position(cell.getRow(), cell.getCol());
            param.put("rs", cell.getRowSpan());
            param.put("cs", cell.getColSpan());
            params.add(param);
        }
        sender.accept("setCellSpan", params);
    }

    public void lockSheets(List<String> sheetNames, boolean lock) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("sheets", sheetNames);
        param.put("lock", lock);
        sender.accept("lockSheets", param);
    }

    /**
     * Freezes the rows above and the columns left of the given indexes.
     */
    public void frozenRowsAndCols(int rowCount, int colCount, String rowLineColor, String colLineColor) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("rowCount", rowCount);
        param.put("colCount", colCount);
        param.put("rowLineColor", rowLineColor);
        param.put("colLineColor", colLineColor);
        sender.accept("frozenRowsAndCols", param);
    }

    /**
     * Groups the rows by outline level (row index to level).
     */
    public void setRowOutline(Map<Integer, Integer> rowLevels) {
        // The map goes as is, in whatever order the caller's map keeps.
        sender.accept("setRowOutline", rowLevels);
    }

    public void setToolbar(boolean visible, boolean enable) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("visible", visible);
        param.put("enable", enable);
        sender.accept("setToolbar", param);
    }

    public void setMenuItemsVisible(List<String> itemKeys, boolean visible) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("items", itemKeys);
        param.put("visible", visible);
        sender.accept("setMenuItemsVisible", param);
    }

    public void setToolbarItemsVisible(List<String> itemKeys, boolean visible) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("items", itemKeys);
        param.put("visible", visible);
        sender.accept("setToolbarItemsVisible", param);
    }

    private static Map<String, Object> position(int row, int col) {
        // Insertion order puts r and c first in every cell parameter; room for eight keys covers
        // the largest, the eight of setCellStyle.
        Map<String, Object> param = new LinkedHashMap<>(8);
        param.put("r", row);
        param.put("c", col);
        return param;
    }

    /**
     * One index list with one setting for all of them, e.g. indexes [1, 4] with height 30.
     */
    private static Map<String, Object> indexes(List<Integer> indexes, String key, Object value) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("indexes", indexes);
        param.put(key, value);
        return param;
    }
}

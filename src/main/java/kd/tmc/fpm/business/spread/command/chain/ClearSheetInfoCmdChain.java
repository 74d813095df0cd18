/*
 * A chain link that resets the sheet control's grid for a new layout: it deletes the rows and
 * columns of the previous layout, then appends as many rows and columns as the new book's sheet
 * uses.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * Removes the rows and columns the sheet had and appends as many as the new book
 * needs.
 */
public class ClearSheetInfoCmdChain extends AbsSpreadCommand {

    private final List<Integer> oldMaxRow;

    private final List<Integer> oldMaxCol;

    private final Book book;

    public ClearSheetInfoCmdChain(SpreadCommandInvoker invoker, List<Integer> oldMaxRow, List<Integer> oldMaxCol, Book book) {
        super(invoker);
        this.oldMaxRow = oldMaxRow;
        this.oldMaxCol = oldMaxCol;
        this.book = book;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        invoker.deleteRowCol(oldMaxRow, oldMaxCol);
        Sheet sheet = book.getSheet();
        List<Integer> rows = sheet.getRows();
        List<Integer> cols = sheet.getCols();
        // The last list entry is taken as the highest index, so the count is that index plus one;
        // for rows 0, 1 and 5 it is 6, and an empty list gives 0.
        int rowCount = rows.isEmpty() ? 0 : rows.get(rows.size() - 1) + 1;
        int colCount = cols.isEmpty() ? 0 : cols.get(cols.size() - 1) + 1;
        invoker.appendRowCols(rowCount, colCount);
    }
}

package kd.tmc.fpm.business.spread.command.chain;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * Freezes the header rows and columns of the book's sheet, up to its row and
 * column end indexes.
 */
public class FrozenSheetRowAndColCmdChain extends AbsSpreadCommand {

    private final Book book;

    private final String rowLineColor;

    /**
     * Colour of the frozen column line; null uses the row line colour.
     */
    private final String colLineColor;

    public FrozenSheetRowAndColCmdChain(SpreadCommandInvoker invoker, Book book, String rowLineColor, String colLineColor) {
        super(invoker);
        this.book = book;
        this.rowLineColor = rowLineColor;
        this.colLineColor = colLineColor;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        Sheet sheet = book.getSheet();
        // Rows and columns are frozen up to the sheet's end indexes. The column line falls back to
        // the row line colour, which is itself passed on even when null.
        invoker.frozenRowsAndCols(sheet.getRowEndInx(), sheet.getColEndInx(), rowLineColor,
                colLineColor != null ? colLineColor : rowLineColor);
    }
}

package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * Gives the rows a height (when above 0) and the columns a fixed width (when above
 * 0) or a width fitted to their content.
 */
public class RowAndColAutoFitCmdChain extends AbsSpreadCommand {

    private final List<Integer> rows;

    private final List<Integer> cols;

    private final int rowHeight;

    private final int colWidth;

    public RowAndColAutoFitCmdChain(SpreadCommandInvoker invoker, List<Integer> rows, List<Integer> cols, int rowHeight, int colWidth) {
        super(invoker);
        this.rows = rows;
        this.cols = cols;
        this.rowHeight = rowHeight;
        this.colWidth = colWidth;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        // No rows, or a height of 0 or below, leaves row heights as they are; the column step
        // still runs.
        if (rows != null && !rows.isEmpty() && rowHeight > 0) {
            invoker.setRowsHeight(rows, rowHeight);
        }
        // Without columns nothing is left to do here.
        if (cols == null || cols.isEmpty()) {
            return;
        }
        // A width of 0 or below, such as the 0 a caller may pass, switches from a fixed width to
        // fitting each column to its content.
        if (colWidth > 0) {
            invoker.setColumnsWidth(cols, colWidth);
        } else {
            invoker.autoFitColumns(cols);
        }
    }
}

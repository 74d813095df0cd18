/*
 * Sends the sheet cells that span more than one row or column to the invoker so they can be
 * merged. Null entries and cells spanning exactly one row and one column are left out.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Merges the cells that span more than one row or column.
 */
public class SetCellSpanCmdChain extends AbsSpreadCommand {

    private final List<Cell> cells;

    public SetCellSpanCmdChain(SpreadCommandInvoker invoker, List<Cell> cells) {
        super(invoker);
        this.cells = cells;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        if (cells == null) {
            return;
        }
        List<Cell> spanCells = cells.stream().filter(Objects::nonNull)
                .filter(cell -> cell.getRowSpan() > 1 || cell.getColSpan() > 1).collect(Collectors.toList());
        // Makes no invoker call when no cell spans, so a sheet of single cells costs nothing.
        if (!spanCells.isEmpty()) {
            invoker.setCellSpan(spanCells);
        }
    }
}

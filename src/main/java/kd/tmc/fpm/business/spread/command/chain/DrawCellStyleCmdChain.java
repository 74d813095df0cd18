/*
 * A chain link that sends every non-null cell carrying style info to the sheet control in one
 * call.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Draws the style of the cells that have one.
 */
public class DrawCellStyleCmdChain extends AbsSpreadCommand {

    private final List<Cell> cells;

    public DrawCellStyleCmdChain(SpreadCommandInvoker invoker, List<Cell> cells) {
        super(invoker);
        this.cells = cells;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        // With a null list this link does nothing, but the next command in the chain still runs.
        if (cells == null) {
            return;
        }
        List<Cell> styledCells = cells.stream().filter(Objects::nonNull)
                .filter(cell -> cell.getStyleInfo() != null).collect(Collectors.toList());
        // The invoker is called only when at least one cell has a style, so an all-unstyled list
        // sends nothing.
        if (!styledCells.isEmpty()) {
            invoker.setCellStyle(styledCells);
        }
    }
}

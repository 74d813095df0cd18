/*
 * Builds a map from row to outline level out of the book's row-dimension cells and hands it to the
 * invoker to group the rows. The book and its sheet must not be null, and cells whose level is not
 * positive are ignored.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Groups the rows by the level of their row-dimension cells.
 */
public class SetRowOutlineCmdChain extends AbsSpreadCommand {

    private final Book book;

    public SetRowOutlineCmdChain(SpreadCommandInvoker invoker, Book book) {
        super(invoker);
        this.book = book;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        // A TreeMap keeps the rows in ascending order.
        Map<Integer, Integer> rowLevels = new TreeMap<>();
        for (Cell cell : book.getSheet().getCellList()) {
            if (Objects.nonNull(cell) && cell.getCellDimType() == CellDimTypeEnum.ROWDIMS && cell.getLevel() > 0) {
                // When several cells share a row, the row keeps the deepest level: cells at levels
                // 1 and 2 on row 5 map row 5 to 2.
                rowLevels.merge(cell.getRow(), cell.getLevel(), Math::max);
            }
        }
        if (!rowLevels.isEmpty()) {
            invoker.setRowOutline(rowLevels);
        }
    }
}

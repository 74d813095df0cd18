package kd.tmc.fpm.business.spread.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * Builds the chain of commands for one sheet action. A generator works on the whole sheet, on
 * some cells, or on neither, and overrides the matching method; the others reach it.
 */
public interface ISpreadCmdChainGenerator {

    /**
     * The three defaults call one another in a ring. A generator must override one of them, or a
     * call never ends.
     */
    default ISpreadCommand generatorChain(SpreadCommandInvoker invoker) {
        return generatorChain(invoker, Collections.emptyList());
    }

    default ISpreadCommand generatorChain(SpreadCommandInvoker invoker, List<Cell> cells) {
        Sheet sheet = new Sheet();
        // The sheet gets its own copy of the cell list.
        sheet.setCellList(new ArrayList<>(cells));
        return generatorChain(invoker, new Book(sheet));
    }

    default ISpreadCommand generatorChain(SpreadCommandInvoker invoker, Book book) {
        return generatorChain(invoker);
    }
}

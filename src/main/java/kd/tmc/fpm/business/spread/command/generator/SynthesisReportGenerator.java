/*
 * Builds the command chain that draws the liquidity synthesis analysis sheet, starting with a
 * sheet reset sized by the stored row and column limits. The commands after the reset write cell
 * values, draw styles, set spans, apply formulas, auto-fit rows and columns, freeze rows and
 * columns, set row outlines and lock the sheet, in the written order. Only the head of the chain
 * is handed back to the caller.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.Collections;
import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCmdChainGenerator;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.CellFormulaCmdChain;
import kd.tmc.fpm.business.spread.command.chain.DrawCellStyleCmdChain;
import kd.tmc.fpm.business.spread.command.chain.FrozenSheetRowAndColCmdChain;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.chain.MultiTypeCellUpdateValCmdChain;
import kd.tmc.fpm.business.spread.command.chain.ResetSheetCmdChain;
import kd.tmc.fpm.business.spread.command.chain.RowAndColAutoFitCmdChain;
import kd.tmc.fpm.business.spread.command.chain.SetCellSpanCmdChain;
import kd.tmc.fpm.business.spread.command.chain.SetRowOutlineCmdChain;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * 流动性综合分析表
 */
public class SynthesisReportGenerator implements ISpreadCmdChainGenerator {
    /**
     * These two lists are used only to size the reset command, and each generatorChain call passes
     * them on unchanged.
     */
    private final List<Integer> maxRows;
    private final List<Integer> maxCols;

    public SynthesisReportGenerator(List<Integer> maxRows, List<Integer> maxCols) {
        this.maxCols = maxCols;
        this.maxRows = maxRows;
    }

    @Override
    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, Book book) {
        // The reset command is the head of the chain and is also the object returned at the end.
        AbsSpreadCommand recoveryCmd = new ResetSheetCmdChain(invoker, maxRows, maxCols);
        // Each cell command reads the cell list from the book's sheet, so all four cell commands
        // work on the same sheet's cells. The formula command gets null as its third argument.
        recoveryCmd.setNextCommand(new MultiTypeCellUpdateValCmdChain(invoker, book.getSheet().getCellList()))
                .setNextCommand(new DrawCellStyleCmdChain(invoker, book.getSheet().getCellList()))
                .setNextCommand(new SetCellSpanCmdChain(invoker, book.getSheet().getCellList()))
                .setNextCommand(new CellFormulaCmdChain(invoker, book.getSheet().getCellList(), null))
                .setNextCommand(new RowAndColAutoFitCmdChain(invoker, book.getSheet().getRows(), book.getSheet().getCols(), 25, 0))
                .setNextCommand(new FrozenSheetRowAndColCmdChain(invoker, book, "#666666", null))
                .setNextCommand(new SetRowOutlineCmdChain(invoker, book))

                .setNextCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true))
                .recordTailCommand(recoveryCmd);
        // Because the reset command is the head, running the returned chain starts with the reset.
        return recoveryCmd;
    }
}

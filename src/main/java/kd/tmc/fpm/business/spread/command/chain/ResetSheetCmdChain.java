/*
 * Rebuilds the sheet grid by deleting the given rows and columns and then appending the same
 * number back.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * 
 * 重置Sheet指令链
 *
 */
public class ResetSheetCmdChain extends AbsSpreadCommand{

    private List<Integer> oldMaxRow;

    private List<Integer> oldMaxCol;

    public ResetSheetCmdChain(SpreadCommandInvoker invoker, List<Integer> oldMaxRow, List<Integer> oldMaxCol) {
        super(invoker);
        this.oldMaxRow = oldMaxRow;
        this.oldMaxCol = oldMaxCol;
    }


    @Override
    protected void command(SpreadCommandInvoker invoker) {
        //先删除行列，再添加
        invoker.deleteRowCol(oldMaxRow,oldMaxCol);
        // Only the list sizes are used here, so three row indexes and two column indexes append
        // three rows and two columns. Both lists must be non-null because size() is called on
        // them.
        invoker.appendRowCols(oldMaxRow.size(),oldMaxCol.size());
    }
}

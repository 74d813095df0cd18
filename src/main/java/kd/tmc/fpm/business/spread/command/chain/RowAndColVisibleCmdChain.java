/*
 * Shows or hides a set of rows and columns, applying one visibility flag to both.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * @Description 设置行列的显示隐藏指令链
 */
public class RowAndColVisibleCmdChain extends AbsSpreadCommand {
    private List<Integer> rowIndexS;
    private List<Integer> colIndexS;
    private Boolean visible;


    public RowAndColVisibleCmdChain(SpreadCommandInvoker invoker, List<Integer> rowIndexS, List<Integer> colIndexS, Boolean visible) {
        super(invoker);
        this.rowIndexS = rowIndexS;
        this.colIndexS = colIndexS;
        this.visible = visible;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        // A null or empty list skips only its own call, so rows can change without columns and
        // vice versa. The same visible value is passed to both calls.
        if (!CollectionUtils.isEmpty(rowIndexS)) {
            invoker.setRowsVisible(rowIndexS, visible);
        }
        if (!CollectionUtils.isEmpty(colIndexS)) {
            invoker.setColumnsVisible(colIndexS, visible);
        }
    }
}

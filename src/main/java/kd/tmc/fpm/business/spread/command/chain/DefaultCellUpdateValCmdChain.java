/*
 * Sends new values for a list of cells to the spreadsheet in one invoker call, inside a trace span
 * named after the class.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * @Description 默认更新格值指令链
 */
public class DefaultCellUpdateValCmdChain extends AbsSpreadCommand {
    private List<Cell> cells;


    public DefaultCellUpdateValCmdChain(SpreadCommandInvoker invoker, List<Cell> cells) {
        super(invoker);
        this.cells = cells;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        // Try-with-resources closes the span on every path, including the early return for a null
        // or empty list, where no update is sent.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(DefaultCellUpdateValCmdChain.class.getSimpleName())) {
            //更新
            if (CollectionUtils.isEmpty(cells)) {
                return;
            }
            // The tag records how many cells go out, e.g. five cells give "Send update cell
            // command:5".
            span.addTag(String.format("Send update cell command:%d", cells.size()));
            invoker.updateCellValue2(cells);
        }
    }
}

/*
 * Builds a command chain that writes cell values, sets list-style editors by cell type, and
 * optionally redraws styles afterwards.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCmdChainGenerator;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.DrawCellStyleCmdChain;
import kd.tmc.fpm.business.spread.command.chain.MultiTypeCellUpdateValCmdChain;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * @Description 默认的更新单元格的指令链生成器
 */
public class DefaultCellUpdateGenerator implements ISpreadCmdChainGenerator {

    private boolean refreshStyle;

    public DefaultCellUpdateGenerator(boolean refreshStyle) {
        this.refreshStyle = refreshStyle;
    }

    /**
     * The head is MultiTypeCellUpdateValCmdChain, so after the values go out, dropdown, mixed-type
     * and F7 cells get their editor type. With refreshStyle false the chain is that single
     * command. With refreshStyle true, a style redraw on the same cells follows it.
     */
    @Override
    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, List<Cell> cells) {
        // 1.更新单元格的值
        AbsSpreadCommand defaultCellUpdateValCmdChain = new MultiTypeCellUpdateValCmdChain(invoker, cells);

        // 2.重新绘制单元格的样式
        if (refreshStyle) {
            DrawCellStyleCmdChain drawCellStyleCmdChain = new DrawCellStyleCmdChain(invoker, cells);
            defaultCellUpdateValCmdChain.setNextCommand(drawCellStyleCmdChain);
        }
        return defaultCellUpdateValCmdChain;
    }
}

/*
 * Builds a command chain that writes values for the given cells and, when refreshStyle was set at
 * construction, redraws their styles right afterwards.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCmdChainGenerator;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.DefaultCellUpdateValCmdChain;
import kd.tmc.fpm.business.spread.command.chain.DrawCellStyleCmdChain;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 只更新指定的单元格值和样式的指令链生成器
 */
public class CleanCellUpdateGenerator implements ISpreadCmdChainGenerator {

    private boolean refreshStyle;

    public CleanCellUpdateGenerator(boolean refreshStyle) {
        this.refreshStyle = refreshStyle;
    }

    /**
     * The head is the plain value update, so unlike DefaultCellUpdateGenerator no cell gets a
     * list-style editor by type. The style command is linked behind the head only when
     * refreshStyle is true, and the head is what callers run.
     */
    @Override
    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, List<Cell> cells) {
        // 1.更新单元格的值
        AbsSpreadCommand defaultCellUpdateValCmdChain = new DefaultCellUpdateValCmdChain(invoker, cells);

        // 2.重新绘制单元格的样式
        if (refreshStyle) {
            DrawCellStyleCmdChain drawCellStyleCmdChain = new DrawCellStyleCmdChain(invoker, cells);
            defaultCellUpdateValCmdChain.setNextCommand(drawCellStyleCmdChain);
        }
        return defaultCellUpdateValCmdChain;
    }
}

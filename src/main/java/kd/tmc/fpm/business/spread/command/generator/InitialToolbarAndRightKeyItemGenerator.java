/*
 * Builds the command chain that sets up the spreadsheet toolbar and context menu for a report. The
 * chain runs a SpreadToolbarOpChain first, then one visibility command that receives complementary
 * lists of hidden and shown menu items.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCmdChainGenerator;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.SetVisibleOfToolbarItemOrRightKeyMenuItemChain;
import kd.tmc.fpm.business.spread.command.chain.SpreadToolbarOpChain;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;

/**
 * 初始化工具条菜单和右键菜单
 */
public class InitialToolbarAndRightKeyItemGenerator implements ISpreadCmdChainGenerator {

    /**
     * The no-argument constructor leaves this null, as it does hideItems. Null or empty lists are
     * skipped in generatorChain.
     */
    private List<ContextMenuItemsEnum> extraMenuItems = null;
    private List<ContextMenuItemsEnum> hideItems;


    public InitialToolbarAndRightKeyItemGenerator() {
 
    }

    public InitialToolbarAndRightKeyItemGenerator(List<ContextMenuItemsEnum> extraMenuItems) {
        this.extraMenuItems = extraMenuItems;
    }

    public InitialToolbarAndRightKeyItemGenerator(List<ContextMenuItemsEnum> extraMenuItems, List<ContextMenuItemsEnum> hideItems){
        this.extraMenuItems = extraMenuItems;
        this.hideItems = hideItems;
    }

    @Override
    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker) {
        AbsSpreadCommand absSpreadCommand = new SpreadToolbarOpChain(invoker, false, false);
        // This list starts with every ContextMenuItemsEnum value and ends as all values minus the
        // shown ones, so each item lands in exactly one of the two lists.
        List<ContextMenuItemsEnum> hiddenItems = new ArrayList<>(14);
        ContextMenuItemsEnum[] menuItems = ContextMenuItemsEnum.values();
        hiddenItems.addAll(Arrays.asList(menuItems));

        List<ContextMenuItemsEnum> showItems = new ArrayList<>(10);
        // 只显示 复制、粘贴、清除、筛选相关的动作的菜单
        showItems.add(ContextMenuItemsEnum.COPY);
        showItems.add(ContextMenuItemsEnum.PASTEALL);
        showItems.add(ContextMenuItemsEnum.CLEARCONTENTS);
        showItems.add(ContextMenuItemsEnum.FILTER);
        if(EmptyUtil.isNoEmpty(extraMenuItems)){
            showItems.addAll(extraMenuItems);
        }
        // Hide items are removed after the extras are added, so they override both the base four
        // and the extras. For example, hideItems [FILTER] leaves COPY, PASTEALL and CLEARCONTENTS
        // shown and FILTER hidden.
        if(EmptyUtil.isNoEmpty(hideItems)){
            showItems.removeAll(hideItems);
        }
        // removeAll drops every occurrence, so an extra item that repeats one of the base four is
        // still taken out of the hidden list.
        hiddenItems.removeAll(showItems);

        absSpreadCommand.setNextCommand(new SetVisibleOfToolbarItemOrRightKeyMenuItemChain(invoker, hiddenItems, showItems, null, null))
                .recordTailCommand(absSpreadCommand);
        return absSpreadCommand;
    }
}

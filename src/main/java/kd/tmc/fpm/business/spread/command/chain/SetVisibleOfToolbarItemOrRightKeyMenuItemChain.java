/*
 * Applies up to four visibility changes in a fixed order: menu items hidden, menu items shown,
 * toolbar items hidden, then toolbar items shown. Menu items go to the invoker as their keys, and
 * toolbar items go as the strings given. A list that EmptyUtil reports as empty is skipped with no
 * call.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;

/**
 * Hides and shows right-key menu items and toolbar items.
 */
public class SetVisibleOfToolbarItemOrRightKeyMenuItemChain extends AbsSpreadCommand {

    private final List<ContextMenuItemsEnum> hiddenMenuItems;

    private final List<ContextMenuItemsEnum> shownMenuItems;

    private final List<String> hiddenToolbarItems;

    private final List<String> shownToolbarItems;

    public SetVisibleOfToolbarItemOrRightKeyMenuItemChain(SpreadCommandInvoker invoker, List<ContextMenuItemsEnum> hiddenMenuItems,
            List<ContextMenuItemsEnum> shownMenuItems, List<String> hiddenToolbarItems, List<String> shownToolbarItems) {
        super(invoker);
        this.hiddenMenuItems = hiddenMenuItems;
        this.shownMenuItems = shownMenuItems;
        this.hiddenToolbarItems = hiddenToolbarItems;
        this.shownToolbarItems = shownToolbarItems;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        if (EmptyUtil.isNoEmpty(hiddenMenuItems)) {
            invoker.setMenuItemsVisible(keys(hiddenMenuItems), false);
        }
        // Shown items are applied after hidden ones, so an item named in both lists gets the
        // visible call last.
        if (EmptyUtil.isNoEmpty(shownMenuItems)) {
            invoker.setMenuItemsVisible(keys(shownMenuItems), true);
        }
        if (EmptyUtil.isNoEmpty(hiddenToolbarItems)) {
            invoker.setToolbarItemsVisible(hiddenToolbarItems, false);
        }
        if (EmptyUtil.isNoEmpty(shownToolbarItems)) {
            invoker.setToolbarItemsVisible(shownToolbarItems, true);
        }
    }

    /**
     * Maps each enum to its key in list order, which is the form setMenuItemsVisible takes.
     */
    private static List<String> keys(List<ContextMenuItemsEnum> items) {
        return items.stream().map(ContextMenuItemsEnum::getKey).collect(Collectors.toList());
    }
}

/*
 * Holds two flags and, when run, passes both to the invoker in a single setToolbar call,
 * visibility first and enabled state second.
 */
package kd.tmc.fpm.business.spread.command.chain;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * Shows or hides, and enables or disables, the sheet's toolbar.
 */
public class SpreadToolbarOpChain extends AbsSpreadCommand {

    private final boolean visible;

    private final boolean enable;

    public SpreadToolbarOpChain(SpreadCommandInvoker invoker, boolean visible, boolean enable) {
        super(invoker);
        this.visible = visible;
        this.enable = enable;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        // Both flags are always sent together, so showing the toolbar also sets whether it is
        // enabled.
        invoker.setToolbar(visible, enable);
    }
}

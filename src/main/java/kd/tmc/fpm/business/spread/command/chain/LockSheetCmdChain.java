/*
 * A chain link that hands the sheet names and the lock flag straight to the invoker, so one link
 * either locks or unlocks all the named sheets.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * Locks or unlocks the named sheets.
 */
public class LockSheetCmdChain extends AbsSpreadCommand {

    private final List<String> sheetNames;

    private final boolean lock;

    public LockSheetCmdChain(SpreadCommandInvoker invoker, List<String> sheetNames, boolean lock) {
        super(invoker);
        this.sheetNames = sheetNames;
        this.lock = lock;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        invoker.lockSheets(sheetNames, lock);
    }
}

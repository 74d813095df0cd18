package kd.tmc.fpm.business.spread.command;

import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * A link of a command chain: runs its own step through the invoker, then the next link.
 */
public abstract class AbsSpreadCommand implements ISpreadCommand {

    private final SpreadCommandInvoker invoker;

    private AbsSpreadCommand nextCommand;

    /**
     * The last link of the chain this command heads, where later commands are appended.
     */
    private AbsSpreadCommand tailCommand;

    protected AbsSpreadCommand(SpreadCommandInvoker invoker) {
        this.invoker = invoker;
    }

    /**
     * Links the next command after this one.
     *
     * @return the next command, so that a chain can be written in one expression
     */
    public AbsSpreadCommand setNextCommand(AbsSpreadCommand nextCommand) {
        // Replaces any earlier next command, which drops the rest of the old chain. Returning the
        // next command lets a.setNextCommand(b).setNextCommand(c) build a, b, c.
        this.nextCommand = nextCommand;
        return nextCommand;
    }

    /**
     * Records this command as the tail of the chain that the given command heads.
     */
    public void recordTailCommand(AbsSpreadCommand headCommand) {
        // Sets the field on the head command, not on this one.
        headCommand.tailCommand = this;
    }

    @Override
    public void execute() {
        // This step runs before the next link. Each link adds a call frame, one per command in the
        // chain.
        command(invoker);
        if (nextCommand != null) {
            nextCommand.execute();
        }
    }

    /**
     * This link's own step.
     */
    protected abstract void command(SpreadCommandInvoker invoker);
}

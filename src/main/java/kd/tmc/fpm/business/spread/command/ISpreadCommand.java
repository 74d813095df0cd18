package kd.tmc.fpm.business.spread.command;

/**
 * A command, or the head of a chain of commands, sent to the sheet control.
 */
public interface ISpreadCommand {

    /**
     * Runs this command and then the ones chained after it.
     */
    void execute();
}

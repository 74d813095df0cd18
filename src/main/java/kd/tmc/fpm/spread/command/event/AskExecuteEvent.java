package kd.tmc.fpm.spread.command.event;

import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;

/**
 * A right-key menu command that the sheet asks the form to execute, with its parameters (for
 * deleting rows: the row indexes).
 */
public class AskExecuteEvent {

    private final ContextMenuItemsEnum askExecuteCmd;
    /**
     * The type of params depends on the command, so receivers must cast to what that command
     * sends.
     */
    private final Object params;

    public AskExecuteEvent(ContextMenuItemsEnum askExecuteCmd, Object params) {
        this.askExecuteCmd = askExecuteCmd;
        this.params = params;
    }

    public ContextMenuItemsEnum getAskExecuteCmd() {
        return askExecuteCmd;
    }

    public Object getParams() {
        return params;
    }
}

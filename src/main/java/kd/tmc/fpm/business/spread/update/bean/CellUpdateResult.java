package kd.tmc.fpm.business.spread.update.bean;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * The outcome of a value entered in a cell: whether it was accepted, whether the cell is cleared,
 * the message when it was not accepted, and the cell to show.
 */
public class CellUpdateResult {

    /**
     * Defaults to false, so a result that is never set reads as not accepted.
     */
    private boolean success;

    /**
     * Defaults to false; the cell is cleared only when this is set.
     */
    private boolean clear;

    private String errMsg;

    private Cell cell;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isClear() {
        return clear;
    }

    public void setClear(boolean clear) {
        this.clear = clear;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Cell getCell() {
        return cell;
    }

    public void setCell(Cell cell) {
        this.cell = cell;
    }
}

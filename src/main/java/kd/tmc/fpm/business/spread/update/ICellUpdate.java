package kd.tmc.fpm.business.spread.update;

import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;

/**
 * Checks a value entered in a cell and gives the cell to show.
 */
public interface ICellUpdate {

    /**
     * May throw any exception, so callers must handle the failure.
     */
    CellUpdateResult update() throws Exception;
}

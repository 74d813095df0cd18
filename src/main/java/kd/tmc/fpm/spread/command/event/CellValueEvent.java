package kd.tmc.fpm.spread.command.event;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * A value entered in a sheet cell: the cell and the new value.
 */
public class CellValueEvent {

    private final Cell cell;
    /**
     * Held apart from the cell; building the event does not change the cell's values.
     */
    private final Object newValue;

    public CellValueEvent(Cell cell, Object newValue) {
        this.cell = cell;
        this.newValue = newValue;
    }

    public Cell getCell() {
        return cell;
    }

    public Object getNewValue() {
        return newValue;
    }
}

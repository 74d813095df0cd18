package kd.tmc.fpm.business.spread.update;

import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * The style a cell gets after a value is entered: its type's own style, the style of a rejected
 * value, and the style of an accepted one.
 */
public interface ICellSpecialStyle {

    /**
     * The style of the cell's own type.
     */
    void custom(CellStyleInfo cellStyle);

    /**
     * A rejected value: red font.
     */
    default void error(CellStyleInfo cellStyle) {
        // The font is set to red here, and normal sets it back to black, so a corrected value
        // loses the red.
        cellStyle.setFrc("#FF0000");
    }

    /**
     * An accepted value: black font.
     */
    default void normal(Cell cell, CellStyleInfo cellStyle) {
        // The cell is passed for implementers; this default only sets the font.
        cellStyle.setFrc("#000000");
    }
}

package kd.tmc.fpm.spread.widget;

import java.io.Serializable;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * A formula to set on the sheet at the place of a cell.
 */
public class FormulaCell implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int row;
    private final int col;
    private final String formula;

    /**
     * Copies the cell's place now; later moves of the cell are not followed, and a null cell
     * throws.
     */
    public FormulaCell(Cell cell, String formula) {
        this.row = cell.getRow();
        this.col = cell.getCol();
        this.formula = formula;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public String getFormula() {
        return formula;
    }
}

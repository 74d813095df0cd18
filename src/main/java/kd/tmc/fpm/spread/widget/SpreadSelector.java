/*
 * Holds a fixed rectangular selection as four indexes read back through getters.
 */
package kd.tmc.fpm.spread.widget;

import java.io.Serializable;

/**
 * A selected area of the sheet, its first and last row and column inclusive.
 */
public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int startRow;
    private final int endRow;
    private final int startCol;
    private final int endCol;

    /**
     * Arguments go rows first, then columns, not corner by corner. They are stored unchecked, so
     * start may exceed end.
     */
    public SpreadSelector(int startRow, int endRow, int startCol, int endCol) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.startCol = startCol;
        this.endCol = endCol;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndCol() {
        return endCol;
    }
}

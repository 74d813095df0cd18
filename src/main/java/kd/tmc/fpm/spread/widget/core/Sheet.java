package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * One sheet: its cells and the end indexes (exclusive) of the area that holds them.
 */
public class Sheet implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, not null, so the index methods work on a new sheet.
     */
    private List<Cell> cellList = new ArrayList<>(0);
    /**
     * End indexes are kept as set; nothing here derives them from the cells.
     */
    private int rowEndInx;
    private int colEndInx;

    public List<Cell> getCellList() {
        return cellList;
    }

    public void setCellList(List<Cell> cellList) {
        this.cellList = cellList;
    }

    public int getRowEndInx() {
        return rowEndInx;
    }

    public void setRowEndInx(int rowEndInx) {
        this.rowEndInx = rowEndInx;
    }

    public int getColEndInx() {
        return colEndInx;
    }

    public void setColEndInx(int colEndInx) {
        this.colEndInx = colEndInx;
    }

    /**
     * @return the row indexes that hold a cell, ascending
     */
    public List<Integer> getRows() {
        // Null cells are skipped, and a row holding several cells counts once.
        return cellList.stream().filter(Objects::nonNull).map(Cell::getRow).distinct().sorted()
                .collect(Collectors.toList());
    }

    /**
     * @return the column indexes that hold a cell, ascending
     */
    public List<Integer> getCols() {
        return cellList.stream().filter(Objects::nonNull).map(Cell::getCol).distinct().sorted()
                .collect(Collectors.toList());
    }

    /**
     * The cells laid out by row and column; a place without a cell is null.
     */
    public Cell[][] getTwoDimCoord() {
        // Starting at -1 gives a 0 by 0 array when there are no cells.
        int maxRow = -1;
        int maxCol = -1;
        for (Cell cell : cellList) {
            if (cell != null) {
                maxRow = Math.max(maxRow, cell.getRow());
                maxCol = Math.max(maxCol, cell.getCol());
            }
        }
        Cell[][] coord = new Cell[maxRow + 1][maxCol + 1];
        for (Cell cell : cellList) {
            if (cell != null) {
                // Of two cells at one place the later stays; a merged cell sits only at its own
                // place, and a negative index throws.
                coord[cell.getRow()][cell.getCol()] = cell;
            }
        }
        return coord;
    }
}

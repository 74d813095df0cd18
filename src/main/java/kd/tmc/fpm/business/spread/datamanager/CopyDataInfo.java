package kd.tmc.fpm.business.spread.datamanager;

import java.io.Serializable;

/**
 * A value pasted into a cell: the cell's row and column and the value.
 */
public class CopyDataInfo implements Serializable {

    /**
     * Changing this makes earlier serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final int row;

    private final int col;

    /**
     * Only the value can change after creation; the position stays fixed.
     */
    private Object val;

    public CopyDataInfo(int row, int col, Object val) {
        this.row = row;
        this.col = col;
        this.val = val;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Object getVal() {
        return val;
    }

    public void setVal(Object val) {
        this.val = val;
    }
}

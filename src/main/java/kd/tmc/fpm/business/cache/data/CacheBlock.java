package kd.tmc.fpm.business.cache.data;

import java.util.List;

/**
 * A run of cached cells: the data indexes from start to end (both included), a null standing for
 * an index without a cell.
 */
public class CacheBlock {

    /**
     * Both ends are included, so a block of a single index has start equal to end.
     */
    private int start;

    private int end;

    /**
     * One entry per index from start on; a null entry marks an index without a cell.
     */
    private List<CacheCell> cellList;

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public List<CacheCell> getCellList() {
        return cellList;
    }

    public void setCellList(List<CacheCell> cellList) {
        this.cellList = cellList;
    }
}

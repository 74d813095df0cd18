package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The count of rows a batch update changed and the indexes of the statements that changed none.
 */
public class UpdateResult implements Serializable {
    private List<Integer> failedIndexList;
    /**
     * Stays 0 until setUpdateCount is called.
     */
    private int updateCount;

    public UpdateResult() {
        this.failedIndexList = new ArrayList<>();
    }

    /**
     * A position in the batch of statements. Indexes keep the order added, and repeats are not
     * removed.
     */
    public void addFailedIndex(int index) {
        failedIndexList.add(index);
    }

    public List<Integer> getFailedIndexList() {
        return failedIndexList;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }
}

package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;

public class UpdateResult implements Serializable {
    private Object failedIndexList;
    private int updateCount;

    public Object getFailedIndexList() {
        return failedIndexList;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }
}

package kd.tmc.fpm.business.domain.model.inspection.log;

import java.io.Serializable;

public class BillNotExistInfo implements Serializable {
    private Long execRecordId;
    private Object repairResult;

    public Long getExecRecordId() {
        return execRecordId;
    }

    public Object getRepairResult() {
        return repairResult;
    }
}

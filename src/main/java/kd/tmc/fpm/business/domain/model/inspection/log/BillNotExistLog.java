package kd.tmc.fpm.business.domain.model.inspection.log;

import java.util.List;

/**
 * The log of an inspection for execute records whose bills no longer exist.
 */
public class BillNotExistLog extends BaseLog {
    /**
     * Not initialised, so it is null until setExecRecordErrorInfoList is called and readers must
     * allow for null.
     */
    private List<BillNotExistInfo> execRecordErrorInfoList;

    private static final long serialVersionUID = 1L;

    public List<BillNotExistInfo> getExecRecordErrorInfoList() {
        return execRecordErrorInfoList;
    }

    public void setExecRecordErrorInfoList(List<BillNotExistInfo> execRecordErrorInfoList) {
        this.execRecordErrorInfoList = execRecordErrorInfoList;
    }
}

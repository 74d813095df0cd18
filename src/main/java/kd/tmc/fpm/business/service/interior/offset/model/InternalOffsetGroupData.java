package kd.tmc.fpm.business.service.interior.offset.model;

import java.util.List;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;

/**
 * One group of report data that offset each other under a rule: its key, its rows, and whether it could be offset (with the reason when not).
 */
public class InternalOffsetGroupData {

    private String groupKey;
    private List<ReportDataQueryResult> dataResult;
    /**
     * False until set; newGroup sets it from whether an error message is present.
     */
    private boolean success;
    /**
     * Null for a group that can be offset.
     */
    private String errMsg;

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public List<ReportDataQueryResult> getDataResult() {
        return dataResult;
    }

    public void setDataResult(List<ReportDataQueryResult> dataResult) {
        this.dataResult = dataResult;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}

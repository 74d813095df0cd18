package kd.tmc.fpm.business.domain.model.inspection.log;

import java.util.ArrayList;
import java.util.List;

/**
 * The log of an amount consistency inspection, with the report data found inconsistent.
 */
public class AmtConsistencyLog extends BaseLog {
    /**
     * Starts as an empty list, so a new log can be added to at once; the setter may still put
     * null.
     */
    private List<AmtExceptionInfo> amtExceptionInfoList = new ArrayList<>();

    private static final long serialVersionUID = 1L;

    public List<AmtExceptionInfo> getAmtExceptionInfoList() {
        return amtExceptionInfoList;
    }

    public void setAmtExceptionInfoList(List<AmtExceptionInfo> amtExceptionInfoList) {
        this.amtExceptionInfoList = amtExceptionInfoList;
    }
}

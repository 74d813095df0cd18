package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

public class SumPlanHeader implements Serializable {
    private int dataStatus;
    private List<Long> metricMemberIds;
    private List<Long> pageDimMemberIds;
    private boolean showApprovedAmt;

    public int getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(int dataStatus) {
        this.dataStatus = dataStatus;
    }

    public List<Long> getMetricMemberIds() {
        return metricMemberIds;
    }

    public void setMetricMemberIds(List<Long> metricMemberIds) {
        this.metricMemberIds = metricMemberIds;
    }

    public List<Long> getPageDimMemberIds() {
        return pageDimMemberIds;
    }

    public boolean isShowApprovedAmt() {
        return showApprovedAmt;
    }

    /**
     * Data before internal offset.
     */
    public static final int DATA_STATUS_INNER_CANCEL_BEFORE = 0;
    /**
     * Data after internal offset.
     */
    public static final int DATA_STATUS_INNER_CANCEL_AFTER = 1;
}

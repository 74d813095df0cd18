package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

/**
 * The header of a summary plan view: metrics, page members and whether the data is before or after internal offset.
 */
public class SumPlanHeader implements Serializable {
    /**
     * Holds one of the DATA_STATUS_ constants below. As an int it defaults to 0, which is before
     * internal offset, when never set.
     */
    private int dataStatus;
    private List<Long> metricMemberIds;
    private List<Long> pageDimMemberIds;
    private boolean showApprovedAmt;

    /**
     * Data before internal offset.
     */
    public static final int DATA_STATUS_INNER_CANCEL_BEFORE = 0;
    /**
     * Data after internal offset.
     */
    public static final int DATA_STATUS_INNER_CANCEL_AFTER = 1;

    public int getDataStatus() {
        return dataStatus;
    }

    /**
     * There is no range check. Any int is stored, though only 0 and 1 have a constant.
     */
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

    public void setPageDimMemberIds(List<Long> pageDimMemberIds) {
        this.pageDimMemberIds = pageDimMemberIds;
    }

    public boolean isShowApprovedAmt() {
        return showApprovedAmt;
    }

    public void setShowApprovedAmt(boolean showApprovedAmt) {
        this.showApprovedAmt = showApprovedAmt;
    }
}

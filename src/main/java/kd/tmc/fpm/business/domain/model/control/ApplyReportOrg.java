package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

/**
 * A reporting organization a control strategy applies to.
 */
public class ApplyReportOrg implements Serializable {
    /**
     * Null until set.
     */
    private Long reportOrgId;

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }
}

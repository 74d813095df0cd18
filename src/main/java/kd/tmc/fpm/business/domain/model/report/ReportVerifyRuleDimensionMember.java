/*
 * Serializable bean naming one member of a verify rule dimension by two boxed ids, the dimension's
 * and the member's; both stay null until set, and nothing here checks that they belong together.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

/**
 * A member of a dimension of a report verify rule.
 */
public class ReportVerifyRuleDimensionMember implements Serializable {
    private Long dimensionId;
    private Long dimensionMemberId;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getDimensionMemberId() {
        return dimensionMemberId;
    }

    public void setDimensionMemberId(Long dimensionMemberId) {
        this.dimensionMemberId = dimensionMemberId;
    }
}

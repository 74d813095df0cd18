/*
 * Serializable bean pairing a dimension's id and name with the list of members a verify rule picks
 * in that dimension; the fields are set and read only through plain accessors, with no checks
 * between them.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

/**
 * A dimension of a report verify rule and its members.
 */
public class ReportVerifyRuleDimension implements Serializable {
    private Long dimensionId;
    private String dimensionName;
    /**
     * Each member carries a dimension id of its own; nothing here keeps it equal to dimensionId,
     * and the list is stored and returned as the same reference.
     */
    private List<ReportVerifyRuleDimensionMember> memberParams;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public List<ReportVerifyRuleDimensionMember> getMemberParams() {
        return memberParams;
    }

    public void setMemberParams(List<ReportVerifyRuleDimensionMember> memberParams) {
        this.memberParams = memberParams;
    }
}

/*
 * Holds the parts of a plan execute record that the amount consistency inspection reads: its
 * actual amount, execute operation type, report organisation, subject member and the ids of the
 * report data it matched. All fields start null and are filled through the setters.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;

/**
 * An execute record read for the amount consistency inspection.
 */
public class AmtConsistencyExecRecord implements Serializable {
    private BigDecimal actAmount;
    private PlanExecuteOpType executeOpType;
    /**
     * The setter stores the list it is given and the getter returns that same list, so a caller's
     * later changes to it show through.
     */
    private List<Long> matchedReportDataIdList;
    private Long reportOrgId;
    private Long subjectMember;

    public BigDecimal getActAmount() {
        return actAmount;
    }

    public void setActAmount(BigDecimal actAmount) {
        this.actAmount = actAmount;
    }

    public PlanExecuteOpType getExecuteOpType() {
        return executeOpType;
    }

    public void setExecuteOpType(PlanExecuteOpType executeOpType) {
        this.executeOpType = executeOpType;
    }

    public List<Long> getMatchedReportDataIdList() {
        return matchedReportDataIdList;
    }

    public void setMatchedReportDataIdList(List<Long> matchedReportDataIdList) {
        this.matchedReportDataIdList = matchedReportDataIdList;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getSubjectMember() {
        return subjectMember;
    }

    public void setSubjectMember(Long subjectMember) {
        this.subjectMember = subjectMember;
    }
}

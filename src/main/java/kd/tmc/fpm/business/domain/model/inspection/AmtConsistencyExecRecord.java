package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;

public class AmtConsistencyExecRecord implements Serializable {
    private BigDecimal actAmount;
    private PlanExecuteOpType executeOpType;
    private List<Long> matchedReportDataIdList;
    private Long reportOrgId;
    private Object subjectMember;

    public BigDecimal getActAmount() {
        return actAmount;
    }

    public PlanExecuteOpType getExecuteOpType() {
        return executeOpType;
    }

    public List<Long> getMatchedReportDataIdList() {
        return matchedReportDataIdList;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public Object getSubjectMember() {
        return subjectMember;
    }
}

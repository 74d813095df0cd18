package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

public class ReportVerifyRuleDimension implements Serializable {
    private Long dimensionId;
    private String dimensionName;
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

    public List<ReportVerifyRuleDimensionMember> getMemberParams() {
        return memberParams;
    }
}

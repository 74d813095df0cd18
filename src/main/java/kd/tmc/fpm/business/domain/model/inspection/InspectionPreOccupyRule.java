package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;

public class InspectionPreOccupyRule implements Serializable {
    private String cancelPreOccupyCondition;
    private Long matchRuleId;
    private String preOccupyCondition;
    private String releasePreOccupyCondition;

    public String getCancelPreOccupyCondition() {
        return cancelPreOccupyCondition;
    }

    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public String getPreOccupyCondition() {
        return preOccupyCondition;
    }

    public String getReleasePreOccupyCondition() {
        return releasePreOccupyCondition;
    }
}

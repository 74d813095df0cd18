package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;

public class InspectionActualOccupyRule implements Serializable {
    private String actualOccupyCondition;
    private String cancelActualOccupyCondition;
    private Long matchRuleId;
    private String releaseActualOccupyCondition;

    public String getActualOccupyCondition() {
        return actualOccupyCondition;
    }

    public String getCancelActualOccupyCondition() {
        return cancelActualOccupyCondition;
    }

    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public String getReleaseActualOccupyCondition() {
        return releaseActualOccupyCondition;
    }
}

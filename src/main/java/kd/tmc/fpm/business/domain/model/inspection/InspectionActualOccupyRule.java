/*
 * Holds three bill condition strings for one match rule: one for actual occupy, one for cancelling
 * it and one for releasing it. All start null and are set one by one; InspectionConfig keeps a
 * list of these.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;

/**
 * The bill conditions of the actual occupy operations inspected for a match rule.
 */
public class InspectionActualOccupyRule implements Serializable {
    /**
     * The condition text is stored as given; this class neither parses nor checks it.
     */
    private String actualOccupyCondition;
    private String cancelActualOccupyCondition;
    private Long matchRuleId;
    private String releaseActualOccupyCondition;

    public String getActualOccupyCondition() {
        return actualOccupyCondition;
    }

    public void setActualOccupyCondition(String actualOccupyCondition) {
        this.actualOccupyCondition = actualOccupyCondition;
    }

    public String getCancelActualOccupyCondition() {
        return cancelActualOccupyCondition;
    }

    public void setCancelActualOccupyCondition(String cancelActualOccupyCondition) {
        this.cancelActualOccupyCondition = cancelActualOccupyCondition;
    }

    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public void setMatchRuleId(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    public String getReleaseActualOccupyCondition() {
        return releaseActualOccupyCondition;
    }

    public void setReleaseActualOccupyCondition(String releaseActualOccupyCondition) {
        this.releaseActualOccupyCondition = releaseActualOccupyCondition;
    }
}

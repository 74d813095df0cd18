/*
 * Holds three bill condition strings for one match rule: one for pre-occupy, one for cancelling it
 * and one for releasing it, in the same shape as InspectionActualOccupyRule. InspectionConfig
 * keeps a list of these.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;

/**
 * The bill conditions of the pre-occupy operations inspected for a match rule.
 */
public class InspectionPreOccupyRule implements Serializable {
    /**
     * Each condition is kept as plain text, null until set; this class neither parses nor checks
     * it.
     */
    private String cancelPreOccupyCondition;
    /**
     * The match rule id ties these three conditions to one rule.
     */
    private Long matchRuleId;
    private String preOccupyCondition;
    private String releasePreOccupyCondition;

    public String getCancelPreOccupyCondition() {
        return cancelPreOccupyCondition;
    }

    public void setCancelPreOccupyCondition(String cancelPreOccupyCondition) {
        this.cancelPreOccupyCondition = cancelPreOccupyCondition;
    }

    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public void setMatchRuleId(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    public String getPreOccupyCondition() {
        return preOccupyCondition;
    }

    public void setPreOccupyCondition(String preOccupyCondition) {
        this.preOccupyCondition = preOccupyCondition;
    }

    public String getReleasePreOccupyCondition() {
        return releasePreOccupyCondition;
    }

    public void setReleasePreOccupyCondition(String releasePreOccupyCondition) {
        this.releasePreOccupyCondition = releasePreOccupyCondition;
    }
}

package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;

public class InspectControlConfig implements Serializable {
    private Set<InspectControlConfig.InspectControlConfigItem> inspectControlConfigItems;
    private Long matchRuleId;

    public Set<InspectControlConfig.InspectControlConfigItem> getInspectControlConfigItems() {
        return inspectControlConfigItems;
    }

    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public static class InspectControlConfigItem {
        private String condition;
        private Long matchRuleId;
        private PlanExecuteOpType planExecuteOpType;

        public String getCondition() {
            return condition;
        }

        public Long getMatchRuleId() {
            return matchRuleId;
        }

        public PlanExecuteOpType getPlanExecuteOpType() {
            return planExecuteOpType;
        }
    }
}

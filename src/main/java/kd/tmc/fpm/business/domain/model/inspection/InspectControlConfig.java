/*
 * Groups the items an inspection should check under one match rule id, each item pairing an
 * execute operation type with a bill condition string. Items are added one at a time and kept in
 * the order added.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;

/**
 * What to inspect for one match rule: an item for each execute operation and its bill condition.
 */
public class InspectControlConfig implements Serializable {
    private final Long matchRuleId;
    /**
     * A LinkedHashSet; the item class does not override equals, so only adding the very same item
     * object twice is ignored.
     */
    private final Set<InspectControlConfigItem> inspectControlConfigItems = new LinkedHashSet<>();

    public InspectControlConfig(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public void addInspectControlConfigItem(InspectControlConfigItem item) {
        inspectControlConfigItems.add(item);
    }

    public Set<InspectControlConfigItem> getInspectControlConfigItems() {
        return inspectControlConfigItems;
    }

    public static class InspectControlConfigItem implements Serializable {
        /**
         * Each item holds its own match rule id; the constructor does not check that it equals the
         * id of the config the item is added to.
         */
        private final Long matchRuleId;
        private final PlanExecuteOpType planExecuteOpType;
        private final String condition;

        public InspectControlConfigItem(Long matchRuleId, PlanExecuteOpType planExecuteOpType, String condition) {
            this.matchRuleId = matchRuleId;
            this.planExecuteOpType = planExecuteOpType;
            this.condition = condition;
        }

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

/*
 * Mutable, serializable settings record that ties a bound business bill to its rule and to the
 * operations bound to that rule; it only stores values and runs no logic.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

/**
 * When plan control writes back for a business bill: the bill, its rule and the operations bound to it.
 */
public class ControlExecTimeRule implements Serializable {
    private String bindBizBill;
    /**
     * Each bound operation carries its own key and sequence; the list is stored as passed in and
     * stays null until set.
     */
    private List<BizRuleBindOperation> bizRuleBindOperations;
    private Long id;
    private String opBizRule;
    /**
     * Defaults to false, so an instance built without a call to setEnable counts as disabled.
     */
    private boolean enable;

    public String getBindBizBill() {
        return bindBizBill;
    }

    public void setBindBizBill(String bindBizBill) {
        this.bindBizBill = bindBizBill;
    }

    public List<BizRuleBindOperation> getBizRuleBindOperations() {
        return bizRuleBindOperations;
    }

    public void setBizRuleBindOperations(List<BizRuleBindOperation> bizRuleBindOperations) {
        this.bizRuleBindOperations = bizRuleBindOperations;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOpBizRule() {
        return opBizRule;
    }

    public void setOpBizRule(String opBizRule) {
        this.opBizRule = opBizRule;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}

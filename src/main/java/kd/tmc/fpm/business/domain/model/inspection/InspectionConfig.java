/*
 * Holds one inspection configuration: its id, the ids of the objects to notify, and two rule
 * lists, one of actual occupy rules and one of pre-occupy rules, each rule carrying a match rule
 * id. The lists are stored and returned as given, and they start null rather than empty.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;
import java.util.List;

/**
 * The inspection configuration of a system: who to notify and the rules to inspect.
 */
public class InspectionConfig implements Serializable {
    private List<InspectionActualOccupyRule> actualOccupyRuleList;
    private Long id;
    /**
     * Ids only; the objects to notify are not held here.
     */
    private List<Long> notifyObjIdList;
    private List<InspectionPreOccupyRule> preOccupyRuleList;

    public List<InspectionActualOccupyRule> getActualOccupyRuleList() {
        return actualOccupyRuleList;
    }

    public void setActualOccupyRuleList(List<InspectionActualOccupyRule> actualOccupyRuleList) {
        this.actualOccupyRuleList = actualOccupyRuleList;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Long> getNotifyObjIdList() {
        return notifyObjIdList;
    }

    public void setNotifyObjIdList(List<Long> notifyObjIdList) {
        this.notifyObjIdList = notifyObjIdList;
    }

    public List<InspectionPreOccupyRule> getPreOccupyRuleList() {
        return preOccupyRuleList;
    }

    public void setPreOccupyRuleList(List<InspectionPreOccupyRule> preOccupyRuleList) {
        this.preOccupyRuleList = preOccupyRuleList;
    }
}

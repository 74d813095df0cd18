/*
 * Holds one internal offset rule as a mutable, serializable bean: its id, number and name, the id
 * lists of the organizations, currencies and optional dimension members it covers, and its subject
 * pairings as InnerRuleSubjectConfig entries. Every field starts null. Each getter returns the
 * very list its setter stored, so editing a list through a getter changes the rule itself.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

/**
 * A rule of internal offset: the organizations, currencies and subjects it applies to.
 */
public class InnerCancelRule implements Serializable {
    /**
     * Stored on its own: nothing here builds it from the three other optional dimension lists or
     * keeps them in step, so code that fills the rule must set each list.
     */
    private List<Long> allOptionalDimIds;
    private List<Long> applyCurrencyList;
    /**
     * A boxed Long, so a rule whose id was never set reports null rather than zero.
     */
    private Long id;
    private String name;
    private String number;
    private List<Long> orgIdList;
    private List<Long> otherOptionalDim1List;
    private List<Long> otherOptionalDim2List;
    private List<Long> otherOptionalDimList;
    /**
     * Each entry carries ordered outgoing and incoming subject lists; this field is null until
     * set, not an empty list.
     */
    private List<InnerRuleSubjectConfig> subjectConfigList;

    public List<Long> getAllOptionalDimIds() {
        return allOptionalDimIds;
    }

    public void setAllOptionalDimIds(List<Long> allOptionalDimIds) {
        this.allOptionalDimIds = allOptionalDimIds;
    }

    public List<Long> getApplyCurrencyList() {
        return applyCurrencyList;
    }

    public void setApplyCurrencyList(List<Long> applyCurrencyList) {
        this.applyCurrencyList = applyCurrencyList;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<Long> getOrgIdList() {
        return orgIdList;
    }

    public void setOrgIdList(List<Long> orgIdList) {
        this.orgIdList = orgIdList;
    }

    public List<Long> getOtherOptionalDim1List() {
        return otherOptionalDim1List;
    }

    public void setOtherOptionalDim1List(List<Long> otherOptionalDim1List) {
        this.otherOptionalDim1List = otherOptionalDim1List;
    }

    public List<Long> getOtherOptionalDim2List() {
        return otherOptionalDim2List;
    }

    public void setOtherOptionalDim2List(List<Long> otherOptionalDim2List) {
        this.otherOptionalDim2List = otherOptionalDim2List;
    }

    public List<Long> getOtherOptionalDimList() {
        return otherOptionalDimList;
    }

    public void setOtherOptionalDimList(List<Long> otherOptionalDimList) {
        this.otherOptionalDimList = otherOptionalDimList;
    }

    public List<InnerRuleSubjectConfig> getSubjectConfigList() {
        return subjectConfigList;
    }

    public void setSubjectConfigList(List<InnerRuleSubjectConfig> subjectConfigList) {
        this.subjectConfigList = subjectConfigList;
    }
}

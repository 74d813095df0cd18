package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

public class InnerCancelRule implements Serializable {
    private List<Long> allOptionalDimIds;
    private Object applyCurrencyList;
    private Long id;
    private String number;
    private List<Long> orgIdList;
    private List<Long> otherOptionalDim1List;
    private List<Long> otherOptionalDim2List;
    private List<Long> otherOptionalDimList;
    private List<InnerRuleSubjectConfig> subjectConfigList;

    public List<Long> getAllOptionalDimIds() {
        return allOptionalDimIds;
    }

    public Object getApplyCurrencyList() {
        return applyCurrencyList;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public List<Long> getOrgIdList() {
        return orgIdList;
    }

    public List<Long> getOtherOptionalDim1List() {
        return otherOptionalDim1List;
    }

    public List<Long> getOtherOptionalDim2List() {
        return otherOptionalDim2List;
    }

    public List<Long> getOtherOptionalDimList() {
        return otherOptionalDimList;
    }

    public List<InnerRuleSubjectConfig> getSubjectConfigList() {
        return subjectConfigList;
    }
}

package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

public class InnerCancelRuleParam implements Serializable {
    private List<Long> currencyIdList;
    private List<Long> optionalDimMemIdList;
    private List<Long> orgIdList;
    private List<Long> reportTypeIdList;
    private Long systemId;
    private boolean filterDisabled;

    public List<Long> getCurrencyIdList() {
        return currencyIdList;
    }

    public List<Long> getOptionalDimMemIdList() {
        return optionalDimMemIdList;
    }

    public List<Long> getOrgIdList() {
        return orgIdList;
    }

    public List<Long> getReportTypeIdList() {
        return reportTypeIdList;
    }

    public Long getSystemId() {
        return systemId;
    }

    public boolean isFilterDisabled() {
        return filterDisabled;
    }
}

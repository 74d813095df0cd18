package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class WaitApprovedAmountAmtDTO implements Serializable {
    private Set<Long> allChildReportDataIds;
    private List<Long> allReportDataIds;
    private Set<Long> allSubOrgId;
    private List<Long> currencyIds;
    private String reportDataIdStr;
    private boolean enable;

    public Set<Long> getAllChildReportDataIds() {
        return allChildReportDataIds;
    }

    public void setAllChildReportDataIds(Set<Long> allChildReportDataIds) {
        this.allChildReportDataIds = allChildReportDataIds;
    }

    public List<Long> getAllReportDataIds() {
        return allReportDataIds;
    }

    public Set<Long> getAllSubOrgId() {
        return allSubOrgId;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public String getReportDataIdStr() {
        return reportDataIdStr;
    }

    public boolean isEnable() {
        return enable;
    }
}

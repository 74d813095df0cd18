package kd.tmc.fpm.business.domain.model.upgrade;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class DataResetConfig implements Serializable {
    private int batchSize;
    private List<Long> billIds;
    private Date endDate;
    private Set<Long> periodSet;
    private Set<Long> reportTypeIds;
    private Date startDate;
    private Set<Long> systemIds;
    private boolean detailLog;
    private boolean resetData;

    public int getBatchSize() {
        return batchSize;
    }

    public List<Long> getBillIds() {
        return billIds;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Set<Long> getPeriodSet() {
        return periodSet;
    }

    public void setPeriodSet(Set<Long> periodSet) {
        this.periodSet = periodSet;
    }

    public Set<Long> getReportTypeIds() {
        return reportTypeIds;
    }

    public void setReportTypeIds(Set<Long> reportTypeIds) {
        this.reportTypeIds = reportTypeIds;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Set<Long> getSystemIds() {
        return systemIds;
    }

    public boolean isDetailLog() {
        return detailLog;
    }

    public void setResetData(boolean resetData) {
        this.resetData = resetData;
    }
}

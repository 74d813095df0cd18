/*
 * Gathers the scope and options of a data reset: batch size, bill ids, a start and end date,
 * period ids, report type ids, system ids, and the detail-log and reset flags.
 */
package kd.tmc.fpm.business.domain.model.upgrade;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.HashSet;
import java.util.Set;

/**
 * What a reset of execute data covers: systems, report types, periods, bills and dates.
 */
public class DataResetConfig implements Serializable {
    /**
     * Defaults to 0, and this class does not check that it is positive.
     */
    private int batchSize;
    private List<Long> billIds;
    /**
     * startDate and endDate are not compared here, so an end date before the start date is stored
     * as given.
     */
    private Date endDate;
    private Set<Long> periodSet;
    private Set<Long> reportTypeIds;
    private Date startDate;
    /**
     * Only systemIds starts as an empty HashSet, so its getter gives an empty set on a fresh
     * object, while the other collections and the dates start null; setSystemIds(null) puts it
     * back to null.
     */
    private Set<Long> systemIds = new HashSet<>();
    private boolean detailLog;
    private boolean resetData;

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public List<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Long> billIds) {
        this.billIds = billIds;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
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

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Set<Long> getSystemIds() {
        return systemIds;
    }

    public void setSystemIds(Set<Long> systemIds) {
        this.systemIds = systemIds;
    }

    public boolean isDetailLog() {
        return detailLog;
    }

    public void setDetailLog(boolean detailLog) {
        this.detailLog = detailLog;
    }

    public void setResetData(boolean resetData) {
        this.resetData = resetData;
    }
}

/*
 * Records one repair run: an id, operator and date set by the caller, a text of failed bills, and
 * two counters that addCount raises once per bill. The count setters overwrite whatever addCount
 * has tallied, so mixing the two loses counts.
 */
package kd.tmc.fpm.business.domain.model.inspection.log;

import java.io.Serializable;
import java.util.Date;

/**
 * A repair run over inspected data: who ran it, when, and how many repairs succeeded and failed.
 */
public class RepairRecord implements Serializable {
    private Long executeMan;
    /**
     * Kept as one string rather than a list; its format is left to whoever sets it.
     */
    private String failedBills;
    private int failedCount;
    private Long id;
    private Date repairDate;
    private int successCount;

    /**
     * Counts one repaired bill, as a success or a failure.
     */
    public void addCount(boolean success) {
        // Each call raises exactly one counter, both starting at zero; for example three true
        // calls and one false call leave successCount at 3 and failedCount at 1.
        if (success) {
            successCount++;
        } else {
            failedCount++;
        }
    }

    public Long getExecuteMan() {
        return executeMan;
    }

    public void setExecuteMan(Long executeMan) {
        this.executeMan = executeMan;
    }

    public String getFailedBills() {
        return failedBills;
    }

    public void setFailedBills(String failedBills) {
        this.failedBills = failedBills;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getRepairDate() {
        return repairDate;
    }

    public void setRepairDate(Date repairDate) {
        this.repairDate = repairDate;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }
}

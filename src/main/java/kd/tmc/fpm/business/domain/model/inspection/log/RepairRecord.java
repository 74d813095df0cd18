package kd.tmc.fpm.business.domain.model.inspection.log;

import java.io.Serializable;
import java.util.Date;

public class RepairRecord implements Serializable {
    private Long id;
    private String failedBills;
    private int failedCount;
    private Date repairDate;
    private int successCount;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setFailedBills(String failedBills) {
        this.failedBills = failedBills;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public void setRepairDate(Date repairDate) {
        this.repairDate = repairDate;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }
}

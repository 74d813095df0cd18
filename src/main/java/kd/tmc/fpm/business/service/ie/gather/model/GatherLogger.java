/*
 * Holds the summary of one gather run as a serializable bean.
 * GatherLoggerConvert.createGatherLogger fills every field. It derives successCount from the
 * records whose result is TRUE and failCount as the rest. GatherLoggerConvert.convert then writes
 * the bean into a collect log bill, with one entry per record.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The log of one run of an intelligent gather scheme: the bills read, the records of each bill and the
 * error that stopped the run, if any.
 */
public class GatherLogger implements Serializable {

    private Long schemeId;

    private String schemeName;

    private String sourceBill;

    private String targetBill;

    /**
     * Set by the caller, not derived from records, so it can differ from successCount plus
     * failCount.
     */
    private int billCount;

    private int successCount;

    /**
     * Counts the records whose result is not TRUE, null included; any nonzero value makes the log
     * result 0.
     */
    private int failCount;

    /**
     * A non-empty value marks the log as failed even when no bill failed, and it is written to
     * errormsg_tag.
     */
    private String breakError;

    /**
     * When null, convert leaves orgids unset; otherwise it writes the non-null ids joined by
     * commas.
     */
    private Set<Long> orgIds;

    private Date gatherTime;

    private List<GatherRecord> records;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getTargetBill() {
        return targetBill;
    }

    public void setTargetBill(String targetBill) {
        this.targetBill = targetBill;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public String getBreakError() {
        return breakError;
    }

    public void setBreakError(String breakError) {
        this.breakError = breakError;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Date getGatherTime() {
        return gatherTime;
    }

    public void setGatherTime(Date gatherTime) {
        this.gatherTime = gatherTime;
    }

    public List<GatherRecord> getRecords() {
        return records;
    }

    public void setRecords(List<GatherRecord> records) {
        this.records = records;
    }
}

/*
 * Serializable bean for an approved amount record. It holds its own id and number, its system,
 * summary plan record, member, organization report period and report type, an amount unit and a
 * summary type, an exchange rate table and date, and the list of per-row amount infos. It only
 * stores these through plain accessors, so no call order is needed and every field stays null
 * until set.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;

/**
 * The amounts approved on a summary plan.
 */
public class ApprovedAmountRecord implements Serializable {
    /**
     * Each entry carries its own report data id and detail list; the record keeps the list by
     * reference and does not copy it or check its contents.
     */
    private List<ApprovedAmountAmtInfo> amountAmtInfoList;
    /**
     * amountUnit and summaryt are enum fields that start null, so a switch on either of them
     * throws NullPointerException on a freshly built record.
     */
    private AmountUnit amountUnit;
    /**
     * The exchange rate date and the exchange rate table id are independent fields; nothing here
     * requires that both are set together.
     */
    private Date exRateDate;
    private Long exRateTable;
    private Long id;
    private Long member;
    private String number;
    private Long orgReportPeriod;
    private Long orgReportType;
    private Long sumPlanRecordId;
    /**
     * The field is named summaryt and is read and written through getSummaryt and setSummaryt, so
     * any bean-property mapping sees the property as summaryt.
     */
    private SumPlanSumType summaryt;
    private Long systemId;

    public List<ApprovedAmountAmtInfo> getAmountAmtInfoList() {
        return amountAmtInfoList;
    }

    public void setAmountAmtInfoList(List<ApprovedAmountAmtInfo> amountAmtInfoList) {
        this.amountAmtInfoList = amountAmtInfoList;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Date getExRateDate() {
        return exRateDate;
    }

    public void setExRateDate(Date exRateDate) {
        this.exRateDate = exRateDate;
    }

    public Long getExRateTable() {
        return exRateTable;
    }

    public void setExRateTable(Long exRateTable) {
        this.exRateTable = exRateTable;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMember() {
        return member;
    }

    public void setMember(Long member) {
        this.member = member;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getOrgReportPeriod() {
        return orgReportPeriod;
    }

    public void setOrgReportPeriod(Long orgReportPeriod) {
        this.orgReportPeriod = orgReportPeriod;
    }

    public Long getOrgReportType() {
        return orgReportType;
    }

    public void setOrgReportType(Long orgReportType) {
        this.orgReportType = orgReportType;
    }

    public Long getSumPlanRecordId() {
        return sumPlanRecordId;
    }

    public void setSumPlanRecordId(Long sumPlanRecordId) {
        this.sumPlanRecordId = sumPlanRecordId;
    }

    public SumPlanSumType getSummaryt() {
        return summaryt;
    }

    public void setSummaryt(SumPlanSumType summaryt) {
        this.summaryt = summaryt;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }
}

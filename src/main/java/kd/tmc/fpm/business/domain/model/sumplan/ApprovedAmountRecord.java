package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;

public class ApprovedAmountRecord implements Serializable {
    private List<ApprovedAmountAmtInfo> amountAmtInfoList;
    private AmountUnit amountUnit;
    private Date exRateDate;
    private Long exRateTable;
    private Long id;
    private Long member;
    private Long orgReportPeriod;
    private Long orgReportType;
    private Long sumPlanRecordId;
    private Long systemId;
    private String number;
    private Object summaryt;

    public List<ApprovedAmountAmtInfo> getAmountAmtInfoList() {
        return amountAmtInfoList;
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

    public Long getMember() {
        return member;
    }

    public void setMember(Long member) {
        this.member = member;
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

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSummaryt(Object summaryt) {
        this.summaryt = summaryt;
    }
}

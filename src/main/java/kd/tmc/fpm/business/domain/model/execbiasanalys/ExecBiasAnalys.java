package kd.tmc.fpm.business.domain.model.execbiasanalys;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;

public class ExecBiasAnalys implements Serializable {
    private AmountUnit amountUnit;
    private Long creatorId;
    private Date declareEndDate;
    private Date declareStartDate;
    private Date exchangeRateDate;
    private Long exrateTableId;
    private Long id;
    private String name;
    private String number;
    private ReportProcessStatus processStatus;
    private String remark;
    private Report report;
    private Long reportOrgId;
    private Long reportPeriodId;
    private ReportStatus reportStatus;
    private Long reportTypeId;
    private Object sourceBillType;
    private Long sourcebill;
    private List<SumPlanReport> sumPlanReportList;
    private Long systemId;

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public Date getDeclareEndDate() {
        return declareEndDate;
    }

    public Date getDeclareStartDate() {
        return declareStartDate;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public Long getExrateTableId() {
        return exrateTableId;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public ReportProcessStatus getProcessStatus() {
        return processStatus;
    }

    public String getRemark() {
        return remark;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public Object getSourceBillType() {
        return sourceBillType;
    }

    public Long getSourcebill() {
        return sourcebill;
    }

    public List<SumPlanReport> getSumPlanReportList() {
        return sumPlanReportList;
    }

    public void setSumPlanReportList(List<SumPlanReport> sumPlanReportList) {
        this.sumPlanReportList = sumPlanReportList;
    }

    public Long getSystemId() {
        return systemId;
    }
}

package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public class AnalysisReport implements Serializable {
    private AnalysisReportType analysisReportType;
    private Date exchangeRateDate;
    private Map<Object, BigDecimal> exchangeRateMap;
    private Long exchangeRateTableId;
    private Long reportCurrency;
    private List<ReportData> reportDataList;
    private ReportPeriodType reportPeriodType;
    private List<Long> sumDimensionIds;
    private ReportTemplate template;
    private boolean containDetailReportType;
    private List<OrgMember> companyMemberList;
    private String flow;
    private boolean initFlag;
    private String name;
    private boolean needSum;
    private List<PeriodMember> periodMemberList;
    private Long statisticsDim;
    private Map<Long, Long> subjectMapSubjectFlowDimMap;
    private Long systemId;

    public AnalysisReportType getAnalysisReportType() {
        return analysisReportType;
    }

    public void setAnalysisReportType(AnalysisReportType analysisReportType) {
        this.analysisReportType = analysisReportType;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    public Map<Object, BigDecimal> getExchangeRateMap() {
        return exchangeRateMap;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public Long getReportCurrency() {
        return reportCurrency;
    }

    public void setReportCurrency(Long reportCurrency) {
        this.reportCurrency = reportCurrency;
    }

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public ReportPeriodType getReportPeriodType() {
        return reportPeriodType;
    }

    public void setReportPeriodType(ReportPeriodType reportPeriodType) {
        this.reportPeriodType = reportPeriodType;
    }

    public List<Long> getSumDimensionIds() {
        return sumDimensionIds;
    }

    public ReportTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ReportTemplate template) {
        this.template = template;
    }

    public boolean isContainDetailReportType() {
        return containDetailReportType;
    }

    public void setCompanyMemberList(List<OrgMember> companyMemberList) {
        this.companyMemberList = companyMemberList;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public void setInitFlag(boolean initFlag) {
        this.initFlag = initFlag;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNeedSum(boolean needSum) {
        this.needSum = needSum;
    }

    public void setPeriodMemberList(List<PeriodMember> periodMemberList) {
        this.periodMemberList = periodMemberList;
    }

    public void setStatisticsDim(Long statisticsDim) {
        this.statisticsDim = statisticsDim;
    }

    public void setSubjectMapSubjectFlowDimMap(Map<Long, Long> subjectMapSubjectFlowDimMap) {
        this.subjectMapSubjectFlowDimMap = subjectMapSubjectFlowDimMap;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }
}

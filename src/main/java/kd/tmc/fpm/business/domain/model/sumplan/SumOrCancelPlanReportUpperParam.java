/*
 * Carries the inputs for summing plan reports into a summary report, or cancelling that sum: the
 * source reports, the target SumPlanReport, the sum status, the fund plan system, the metrics to
 * sum, a business type and the update info. The only logic is in getSumPlanUpdateInfo, which
 * builds update info from the summary report when none was set.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;

public class SumOrCancelPlanReportUpperParam {
    public static final String REBUILD_SUM_REPORT_DATA = "REBUILD_SUM_REPORT_DATA";

    private String businessType;
    private List<Report> reportPlanList;
    private SumPlanReport sumPlanReport;
    private SunReportSumStatus sumStatus;
    private FundPlanSystem system;
    //需要汇总的指标
    private List<MetricMember> needSumMetricS;

    private SumPlanUpdateInfo sumPlanUpdateInfo;

    public List<Report> getReportPlanList() {
        return reportPlanList;
    }

    public void setReportPlanList(List<Report> reportPlanList) {
        this.reportPlanList = reportPlanList;
    }

    public SumPlanReport getSumPlanReport() {
        return sumPlanReport;
    }

    public void setSumPlanReport(SumPlanReport sumPlanReport) {
        this.sumPlanReport = sumPlanReport;
    }

    public SunReportSumStatus getSumStatus() {
        return sumStatus;
    }

    public void setSumStatus(SunReportSumStatus sumStatus) {
        this.sumStatus = sumStatus;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public List<MetricMember> getNeedSumMetricS() {
        return needSumMetricS;
    }

    public void setNeedSumMetricS(List<MetricMember> needSumMetricS) {
        this.needSumMetricS = needSumMetricS;
    }

    /**
     * When no update info was set but a summary report exists, builds a new SumPlanUpdateInfo from
     * it on every call without storing it, so changes made to one returned object are lost unless
     * it is passed back through setSumPlanUpdateInfo; with both fields null it returns null.
     */
    public SumPlanUpdateInfo getSumPlanUpdateInfo() {
        if (this.sumPlanUpdateInfo == null && this.sumPlanReport != null) {
            return new SumPlanUpdateInfo(this.sumPlanReport);
        }
        return sumPlanUpdateInfo;
    }

    public void setSumPlanUpdateInfo(SumPlanUpdateInfo sumPlanUpdateInfo) {
        this.sumPlanUpdateInfo = sumPlanUpdateInfo;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }
}

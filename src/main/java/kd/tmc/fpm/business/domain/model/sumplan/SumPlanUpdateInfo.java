package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;

public class SumPlanUpdateInfo implements Serializable {
    private List<ReportData> saveReportDataList;
    private List<SumPlanReport.SunReportSumRecord> saveReportSumRecordList;
    private Object saveSourceIdEntryDataSet;
    private SumPlanRecord sumPlanRecord;
    private SumPlanReport sumPlanReport;
    private List<ReportData> updateReportDataList;
    private List<SumPlanReport.SunReportSumRecord> updateReportSumRecordList;
    private boolean end;

    public List<ReportData> getSaveReportDataList() {
        return saveReportDataList;
    }

    public List<SumPlanReport.SunReportSumRecord> getSaveReportSumRecordList() {
        return saveReportSumRecordList;
    }

    public Object getSaveSourceIdEntryDataSet() {
        return saveSourceIdEntryDataSet;
    }

    public SumPlanRecord getSumPlanRecord() {
        return sumPlanRecord;
    }

    public SumPlanReport getSumPlanReport() {
        return sumPlanReport;
    }

    public List<ReportData> getUpdateReportDataList() {
        return updateReportDataList;
    }

    public List<SumPlanReport.SunReportSumRecord> getUpdateReportSumRecordList() {
        return updateReportSumRecordList;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }
}

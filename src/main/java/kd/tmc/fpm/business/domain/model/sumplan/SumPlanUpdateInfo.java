/*
 * Gathers what one summary calculation needs to persist: report data and summary records, each
 * split into a save list and an update list, plus source id entries to save. It is built around
 * either a SumPlanRecord or a SumPlanReport, and the other of the two stays null. The add methods
 * append to final collections created with the object. The getters hand out those same live
 * collections, so callers can also change them directly. The end flag starts false and changes
 * only through setEnd.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;

/**
 * What a summary calculation saves and updates: report data, summary records and source id entries.
 */
public class SumPlanUpdateInfo implements Serializable {
    private SumPlanRecord sumPlanRecord;
    private SumPlanReport sumPlanReport;
    private boolean end;

    /**
     * These lists keep insertion order and accept duplicates and nulls; nothing stops the same
     * ReportData from going into both the save and update lists.
     */
    private final List<ReportData> saveReportDataList = new ArrayList<>();
    private final List<ReportData> updateReportDataList = new ArrayList<>();
    private final List<SumPlanReport.SunReportSumRecord> saveReportSumRecordList = new ArrayList<>();
    private final List<SumPlanReport.SunReportSumRecord> updateReportSumRecordList = new ArrayList<>();
    /**
     * A LinkedHashSet keeps first-insertion order and ignores an entry equal to one already held,
     * so deduplication depends on how SourceIdEntryData defines equals and hashCode.
     */
    private final Set<SourceIdEntryData> saveSourceIdEntryDataSet = new LinkedHashSet<>();

    /**
     * Leaves both sumPlanRecord and sumPlanReport null; neither field has a setter, so they stay
     * null for the life of this object.
     */
    public SumPlanUpdateInfo() {
    }

    public SumPlanUpdateInfo(SumPlanRecord sumPlanRecord) {
        this.sumPlanRecord = sumPlanRecord;
    }

    public SumPlanUpdateInfo(SumPlanReport sumPlanReport) {
        this.sumPlanReport = sumPlanReport;
    }

    public void addSaveReportData(ReportData reportData) {
        saveReportDataList.add(reportData);
    }

    public void addUpdateReportData(ReportData reportData) {
        updateReportDataList.add(reportData);
    }

    public void addSaveReportSumRecord(SumPlanReport.SunReportSumRecord sumRecord) {
        saveReportSumRecordList.add(sumRecord);
    }

    public void addUpdateReportSumRecord(SumPlanReport.SunReportSumRecord sumRecord) {
        updateReportSumRecordList.add(sumRecord);
    }

    public List<ReportData> getSaveReportDataList() {
        return saveReportDataList;
    }

    public List<ReportData> getUpdateReportDataList() {
        return updateReportDataList;
    }

    public List<SumPlanReport.SunReportSumRecord> getSaveReportSumRecordList() {
        return saveReportSumRecordList;
    }

    public List<SumPlanReport.SunReportSumRecord> getUpdateReportSumRecordList() {
        return updateReportSumRecordList;
    }

    /**
     * Returns the live set, so entries added through it or through addSaveSourceIdEntryData land
     * in the same collection.
     */
    public Set<SourceIdEntryData> getSaveSourceIdEntryDataSet() {
        return saveSourceIdEntryDataSet;
    }

    public void addSaveSourceIdEntryData(SourceIdEntryData sourceIdEntryData) {
        saveSourceIdEntryDataSet.add(sourceIdEntryData);
    }

    public SumPlanRecord getSumPlanRecord() {
        return sumPlanRecord;
    }

    public SumPlanReport getSumPlanReport() {
        return sumPlanReport;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }
}

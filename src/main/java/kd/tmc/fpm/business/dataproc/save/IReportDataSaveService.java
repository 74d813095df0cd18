/*
 * Declares the ways funds-plan report data is saved: from a save object, a single report, a list
 * of reports, a plain list of report data for a system id, or an SDK batch parameter answered with
 * an FpmResponse. Two further methods update one report or a list of reports and return no result.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.List;

import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveParam;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * Saving of the report data of funds-plan reports.
 */
public interface IReportDataSaveService {

    FpmOperateResult<Boolean> saveReportData(ReportDataSaveObject saveObject);

    FpmOperateResult<Boolean> saveReportData(Report report);

    void updateReport(Report report);

    void batchUpdateReport(List<Report> report);

    void saveReportData(List<ReportData> reportDataList, Long systemId);

    FpmOperateResult<Boolean> batchSaveReportData(List<Report> reportList);

    FpmResponse<Void> batchSaveReportData(ReportDataBatchSaveParam saveParam);
}

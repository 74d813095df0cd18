/*
 * Serves as both the report entry save service and the report sync service. Every entry save and
 * update call goes unchanged to a wrapped IReportEntrySaveService. Only syncReport does work of
 * its own: it reads the id and bodysys of each requested report and stores one waiting sync log
 * per report found. The two roles share no state beyond what is set at construction.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportEntrySaveService;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.dataproc.save.domain.DataSaveResult;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataWrapper;
import kd.tmc.fpm.business.mvc.service.DataParamFillBack;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;
import kd.tmc.fpm.olap.enums.ShrekSyncStatus;
import kd.tmc.fpm.olap.model.ShrekSyncLog;
import kd.tmc.fpm.olap.service.log.SyncLogSaveService;
import kd.tmc.fpm.olap.service.log.impl.SyncLogSaveServiceImpl;

/**
 * Saves report entries through the service it wraps, and hands reports over to the
 * multidimensional cube: while the multidimensional sync setting ("startmutilsync") is on, each
 * report synced gets a sync log waiting to be synced.
 */
public class SyncShrekReportDataServiceImpl implements IReportEntrySaveService, ISyncShrekReportDataService {

    /**
     * All IReportEntrySaveService calls are forwarded to this delegate, which is fixed at
     * construction and never replaced.
     */
    private final IReportEntrySaveService reportEntrySaveService;

    /**
     * Created per instance rather than passed in, so syncReport always writes its logs through
     * SyncLogSaveServiceImpl.
     */
    private final SyncLogSaveService syncLogSaveService = new SyncLogSaveServiceImpl();

    /**
     * The no-argument form wraps ReportEntrySaveServiceImpl, so saves behave exactly as that
     * implementation's do.
     */
    public SyncShrekReportDataServiceImpl() {
        this(new ReportEntrySaveServiceImpl());
    }

    /**
     * Accepts any IReportEntrySaveService as the delegate, for example another wrapper, and every
     * save or update method below forwards to it.
     */
    public SyncShrekReportDataServiceImpl(IReportEntrySaveService reportEntrySaveService) {
        this.reportEntrySaveService = reportEntrySaveService;
    }

    @Override
    public void syncReport(Long reportId) {
        // Wraps the id in a one-element list so the batch path does all the work; a null id gives
        // a list holding null, which passes the empty check below.
        syncReport(Collections.singletonList(reportId));
    }

    @Override
    public void syncReport(Collection<Long> reportIds) {
        // Returns without querying or logging when the ids are null or empty, or when the
        // startmutilsync switch is off; the config is read only when ids are present.
        if (reportIds == null || reportIds.isEmpty() || !FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
            return;
        }
        // Only id and bodysys are read; an id with no matching report yields no row and therefore
        // no log.
        DynamicObjectCollection reports = QueryServiceHelper.query("fpm_report", "id,bodysys",
                new QFilter[]{new QFilter("id", "in", reportIds)});
        // Presized to the row count because exactly one log is built per row.
        List<ShrekSyncLog> logList = new ArrayList<>(reports.size());
        for (DynamicObject report : reports) {
            ShrekSyncLog log = new ShrekSyncLog();
            // The report's bodysys becomes the log's system id, and its id becomes the entity id;
            // the entity name fpm_report tells which table the id belongs to.
            log.setSystemId(report.getLong("bodysys"));
            log.setEntityId(report.getLong("id"));
            log.setEntityName("fpm_report");
            // WAIT_SYNC leaves the log pending, to be picked up by whatever processes sync logs.
            log.setSyncStatus(ShrekSyncStatus.WAIT_SYNC);
            logList.add(log);
        }
        // All logs go out in one call; when no report matched, an empty list is still passed.
        syncLogSaveService.saveSyncLogs(logList);
    }

    @Override
    public void updateReportHead(Report report, DynamicObject reportDynamicObj) {
        reportEntrySaveService.updateReportHead(report, reportDynamicObj);
    }

    @Override
    public void saveReportData(List<ReportData> reportData, Long reportId) {
        reportEntrySaveService.saveReportData(reportData, reportId);
    }

    @Override
    public void updateReportData(List<ReportData> reportData, Long reportId) {
        reportEntrySaveService.updateReportData(reportData, reportId);
    }

    /**
     * Returns the delegate's result as is; saving entries here writes no sync log, so a report
     * reaches the sync log only when syncReport is called for it.
     */
    @Override
    public DataSaveResult saveOrUpdateReportData(List<ReportData> allIndividualReportData, DynamicObject reportDynamicObj) {
        return reportEntrySaveService.saveOrUpdateReportData(allIndividualReportData, reportDynamicObj);
    }

    @Override
    public void saveOrUpdateRemarkEntry(List<ReportData> allIndividualReportData, DataSaveResult saveResult,
                                        DynamicObject reportDynamicObj) {
        reportEntrySaveService.saveOrUpdateRemarkEntry(allIndividualReportData, saveResult, reportDynamicObj);
    }

    @Override
    public void saveOrUpdateSourceIdEntry(List<ReportData> allIndividualReportData, DataSaveResult saveResult,
                                          DynamicObject reportDynamicObj) {
        reportEntrySaveService.saveOrUpdateSourceIdEntry(allIndividualReportData, saveResult, reportDynamicObj);
    }

    @Override
    public void saveSourceIdEntry(List<ReportData> reportDataWrappers) {
        reportEntrySaveService.saveSourceIdEntry(reportDataWrappers);
    }

    /**
     * Forwards the SQL as a raw string together with the fill-back that turns each ReportData into
     * a List<Object>.
     */
    @Override
    public UpdateResult updateReportData(List<ReportData> reportData, Long reportId, String sql,
                                         DataParamFillBack<ReportData, List<Object>> paramFillBack) {
        return reportEntrySaveService.updateReportData(reportData, reportId, sql, paramFillBack);
    }

    /**
     * Same as the string overload, except the SQL arrives wrapped in IDataSaveService.SqlInfo; the
     * delegate's UpdateResult is returned unchanged.
     */
    @Override
    public UpdateResult updateReportData(List<ReportData> reportData, Long reportId, IDataSaveService.SqlInfo sqlInfo,
                                         DataParamFillBack<ReportData, List<Object>> paramFillBack) {
        return reportEntrySaveService.updateReportData(reportData, reportId, sqlInfo, paramFillBack);
    }

    @Override
    public void saveOrUpdateAuxiliaryReportDataForFix(List<ReportDataWrapper> auxiliaryReportDataWrapperList) {
        reportEntrySaveService.saveOrUpdateAuxiliaryReportDataForFix(auxiliaryReportDataWrapperList);
    }
}

/*
 * Decorates another data save service. Every save, and the batch size setting, passes straight
 * through, while each update first runs on the wrapped service and then syncs the reports of the
 * updated entities. The sync runs after the wrapped call returns, whatever result it reports; if
 * the wrapped call throws, no sync is done. Report ids are taken only from ReportData and
 * ControlAmountCache.AmountInfo entities, so updates of other beans trigger no sync.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.db.DBRoute;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.dataproc.save.domain.SqlEntity;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.DataParamFillBack;

/**
 * Saves and updates through the service it wraps; after an update of report data (report data
 * rows or control amounts), the reports they belong to are handed over to the multidimensional
 * cube.
 */
public class SyncShrekReportDataSaveServiceImpl implements IDataSaveService {

    /**
     * The service that does the real work; the constructor does not check it, so a null fails on
     * the first call.
     */
    private final IDataSaveService dataSaveService;

    /**
     * Created per instance; syncs go here whatever service is wrapped.
     */
    private final ISyncShrekReportDataService syncShrekReportDataService = new SyncShrekReportDataServiceImpl();

    public SyncShrekReportDataSaveServiceImpl(IDataSaveService dataSaveService) {
        this.dataSaveService = dataSaveService;
    }

    /**
     * Syncs the reports of the entities that are report data rows or control amounts.
     */
    private void syncReports(Collection<?> entities) {
        // A null list syncs nothing.
        if (entities == null) {
            return;
        }
        // A linked set, so a report with many updated rows is synced once, in first-seen order;
        // e.g. three rows of report 5 and one row of report 7 give one call with [5, 7].
        Set<Long> reportIds = new LinkedHashSet<>(8);
        for (Object entity : entities) {
            // Entities of any other type are skipped.
            if (entity instanceof ReportData) {
                reportIds.add(((ReportData) entity).getReportId());
            } else if (entity instanceof ControlAmountCache.AmountInfo) {
                reportIds.add(((ControlAmountCache.AmountInfo) entity).getReportId());
            }
        }
        // Entities without a report id are dropped rather than sent.
        reportIds.remove(null);
        // The sync service is not called when no id is left.
        if (!reportIds.isEmpty()) {
            syncShrekReportDataService.syncReport(reportIds);
        }
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryData(List<T> dataList, P params) {
        // Saves are delegated without a sync; only the update methods below hand reports to the
        // cube.
        return dataSaveService.saveEntryData(dataList, params);
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryDataThrow(List<T> dataList, P params) {
        return dataSaveService.saveEntryDataThrow(dataList, params);
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryData(DBRoute dbRoute, List<T> dataList, P params, boolean isTransactionCommitAtEnd) {
        return dataSaveService.saveEntryData(dbRoute, dataList, params, isTransactionCommitAtEnd);
    }

    @Override
    public <T> FpmOperateResult<Void> saveEntity(T entity) {
        return dataSaveService.saveEntity(entity);
    }

    @Override
    public <T> FpmOperateResult<Void> saveEntityList(List<T> entityList) {
        return dataSaveService.saveEntityList(entityList);
    }

    @Override
    public <T> FpmOperateResult<Void> saveEntityList(DBRoute dbRoute, List<T> entityList) {
        return dataSaveService.saveEntityList(dbRoute, entityList);
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryDataInTransaction(List<T> dataList, P params) {
        return dataSaveService.saveEntryDataInTransaction(dataList, params);
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryDataInTransaction(DBRoute dbRoute, List<T> dataList, P params) {
        return dataSaveService.saveEntryDataInTransaction(dbRoute, dataList, params);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateEntity(T entity, Consumer<Set<String>> inPropNames) {
        // The result is returned unchanged after the sync, even when it reports a failure.
        FpmOperateResult<UpdateResult> result = dataSaveService.updateEntity(entity, inPropNames);
        // The single entity is wrapped in a one-element list so it goes through the same type
        // checks as a list.
        syncReports(Collections.singletonList(entity));
        return result;
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateEntityList(List<T> entityList, Consumer<Set<String>> inPropNames) {
        FpmOperateResult<UpdateResult> result = dataSaveService.updateEntityList(entityList, inPropNames);
        syncReports(entityList);
        return result;
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateEntityList(DBRoute dbRoute, List<T> entityList, Consumer<Set<String>> inPropNames) {
        FpmOperateResult<UpdateResult> result = dataSaveService.updateEntityList(dbRoute, entityList, inPropNames);
        syncReports(entityList);
        return result;
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> update(SqlEntity<T> sqlEntity, DataParamFillBack<T, List<Object>> dataParamFillBack) {
        FpmOperateResult<UpdateResult> result = dataSaveService.update(sqlEntity, dataParamFillBack);
        // The beans are taken from the SqlEntity, since they carry the values the statements used.
        syncReports(sqlEntity.getEntityList());
        return result;
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> update(Constants sqlEntity, List<T> entityList,
                                                     DataParamFillBack<T, List<Object>> dataParamFillBackService) {
        // Syncs the entities passed beside the constants, the same list the wrapped update used.
        FpmOperateResult<UpdateResult> result = dataSaveService.update(sqlEntity, entityList, dataParamFillBackService);
        syncReports(entityList);
        return result;
    }

    @Override
    public <T> void updateAndCheckResult(Constants sqlEntity, List<T> dataList, DataParamFillBack<T, List<Object>> dataParamFillBack) {
        // The sync runs only if the wrapped call returns normally; if it throws, no report is
        // synced.
        dataSaveService.updateAndCheckResult(sqlEntity, dataList, dataParamFillBack);
        syncReports(dataList);
    }

    @Override
    public <T> void updateAndCheckResult(SqlInfo sqlEntity, List<T> dataList, DataParamFillBack<T, List<Object>> dataParamFillBack) {
        dataSaveService.updateAndCheckResult(sqlEntity, dataList, dataParamFillBack);
        syncReports(dataList);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateSingle(Constants sqlEntity, T data, DataParamFillBack<T, List<Object>> dataParamFillBack) {
        FpmOperateResult<UpdateResult> result = dataSaveService.updateSingle(sqlEntity, data, dataParamFillBack);
        syncReports(Collections.singletonList(data));
        return result;
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateInTransaction(SqlEntity<T> sqlEntity, DataParamFillBack<T, List<Object>> dataParamFillBack) {
        FpmOperateResult<UpdateResult> result = dataSaveService.updateInTransaction(sqlEntity, dataParamFillBack);
        syncReports(sqlEntity.getEntityList());
        return result;
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateInTransaction(Constants constants, List<T> entityList,
                                                                  DataParamFillBack<T, List<Object>> dataParamFillBack) {
        FpmOperateResult<UpdateResult> result = dataSaveService.updateInTransaction(constants, entityList, dataParamFillBack);
        syncReports(entityList);
        return result;
    }

    @Override
    public <T> UpdateResult updateBySqlInfo(SqlInfo sqlInfo, List<T> needToExecuteRecords, DataParamFillBack<T, List<Object>> params) {
        // The sync covers every record passed in, including those listed as failed in the result.
        UpdateResult result = dataSaveService.updateBySqlInfo(sqlInfo, needToExecuteRecords, params);
        syncReports(needToExecuteRecords);
        return result;
    }

    @Override
    public void batchExecuteSize(int size) {
        // Only sets the size on the wrapped service; no sync is involved.
        dataSaveService.batchExecuteSize(size);
    }
}

/*
 * Writes planning report data onto a report and its entry tables in two ways: by editing the
 * report's loaded entity in memory, and by writing entry records directly through the data save
 * service. The in-memory path runs in a fixed order. saveOrUpdateReportData removes, updates and
 * then adds main and detail rows, and fills a DataSaveResult with delete, update and save ids. The
 * remark and source id methods then read that result to drop their rows for deleted data. The
 * direct path splits report data into main, detail, source id and auxiliary records and saves them
 * per report id; the auxiliary repair path runs in one transaction handle that is marked for
 * rollback on any exception.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import com.google.common.base.Functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportEntrySaveService;
import kd.tmc.fpm.business.dataproc.save.domain.DataSaveResult;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.EntryReportData;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataWrapper;
import kd.tmc.fpm.business.domain.model.sumplan.AuxiliaryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.DetailEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SourceIdEntryData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.service.DataParamFillBack;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class ReportEntrySaveServiceImpl implements IReportEntrySaveService {
    /**
     * Looked up from the service factory once per instance; every direct write in this class,
     * whether entry saves, field updates or SQL updates, goes through it.
     */
    private IDataSaveService dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
    /**
     * Used only to log the exception before rollback in saveOrUpdateAuxiliaryReportDataForFix.
     */
    private static final Log logger = LogFactory.getLog(ReportEntrySaveServiceImpl.class);

    @Override
    public void updateReportHead(Report report, DynamicObject reportDy) {
        // A null report stops the call here, before any field of reportDy is touched.
        FpmAssertUtil.isNotNull(report, "report is null");
        // initflag is copied only while the entity's flag is still false and the report carries a
        // value, so once the entity holds true this method never resets it; example: entity true
        // and report false leaves true.
        if (!reportDy.getBoolean("initflag") && Objects.nonNull(report.getInitFlag())) {
            reportDy.set("initflag", report.getInitFlag());
        }
        // zeroreport is written on every call, unlike the fields below, which are skipped when the
        // report value is null.
        reportDy.set("zeroreport", report.isZeroReport());
        if (Objects.nonNull(report.getInformantErId())) {
            reportDy.set("informant", report.getInformantErId());
        }
        if (Objects.nonNull(report.getChangeStatus())) {
            // The report's change status is mapped by enum constant name, so both enums must share
            // that name or valueOf throws IllegalArgumentException; a null status is stored as
            // UNCHANGE rather than left as it was.
            reportDy.set("changestatus", ReportPlanChangeStatusEnum.valueOf(report.getChangeStatus().name()).getValue());
        } else {
            reportDy.set("changestatus", ReportPlanChangeStatusEnum.UNCHANGE.getValue());
        }
        ReportStatus reportStatus = report.getReportStatus();
        // A null status leaves the stored planstatus unchanged.
        if (null != reportStatus) {
            reportDy.set("planstatus", reportStatus.getVal());
        }
    }

    @Override
    public void saveReportData(List<ReportData> reportDataList, Long systemId) {
        if(EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        // Both lists get one element per input row with the same id and system id, so main and
        // detail entries stay paired one to one; an empty input returned above before any save.
        List<MainEntryReportData> mainEntryReportDataList = new ArrayList<>(reportDataList.size());
        List<DetailEntryReportData> detailEntryReportDataList = new ArrayList<>(reportDataList.size());
        Set<Long> reportIds = new HashSet<>(2);
        // The loop stops as soon as a second distinct report id appears, and the check below
        // throws, so nothing is saved; example: report ids A, A, B stop at the third row.
        for (ReportData reportData : reportDataList) {
            reportIds.add(reportData.getReportId());
            if(reportIds.size() > 1) {
                break;
            }
            MainEntryReportData mainEntryReportData = new MainEntryReportData(reportData);
            mainEntryReportData.setSystemId(systemId);
            mainEntryReportDataList.add(mainEntryReportData);

            // The id is set after the add, but the list holds the same object, so the saved entry
            // still carries the row id.
            mainEntryReportData.setId(reportData.getId());
            DetailEntryReportData detailEntryReportData = new DetailEntryReportData(reportData);
            detailEntryReportData.setId(reportData.getId());
            detailEntryReportData.setSystemId(systemId);
            detailEntryReportDataList.add(detailEntryReportData);
        }
        if(reportIds.size() > 1) {
            throw new KDBizException("reportDataList should from the same Report!");
        }
        // Exactly one id remains here, since the list is non-empty and a second id threw above.
        Long reportId = reportIds.iterator().next();
        // Main entries are written before detail entries, both under the single report id.
        dataSaveService.saveEntryDataThrow(mainEntryReportDataList, reportId);
        dataSaveService.saveEntryDataThrow(detailEntryReportDataList, reportId);
    }

    @Override
    public void updateReportData(List<ReportData> reportDataList, Long systemId) {
        // Only main entries are built for this update; detail entries are not touched.
        List<MainEntryReportData> mainEntryReportDataList = new ArrayList<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            MainEntryReportData mainEntryReportData = new MainEntryReportData(reportData);
            mainEntryReportData.setId(reportData.getId());
            mainEntryReportData.setSystemId(systemId);
            mainEntryReportDataList.add(mainEntryReportData);
        }

        // The consumer adds seven amount field names to the field set handed to updateEntityList;
        // no other field names are added.
        FpmOperateResult<UpdateResult> result = dataSaveService.updateEntityList(mainEntryReportDataList, set -> {
            set.add("planamt");
            set.add("orgplanamt");
            set.add("reportplanamt");
            set.add("lockamt");
            set.add("realamt");
            set.add("planreferenceamt");
            set.add("offsetamt");
        });
        // A failed result becomes an exception whose message joins the result messages with
        // commas; a null message list gives an empty message.
        if (!result.isSuccess()) {
            throw new KDBizException(String.join(",", Optional.ofNullable(result.getMessageList()).orElseGet(Collections::emptyList)));
        }
        UpdateResult data = result.getData();
        // A successful call still throws unless the update count equals the input size; example:
        // 10 rows with 8 updated throws, reporting the size of the failed index list.
        if (data.getUpdateCount() != reportDataList.size()) {
            throw new KDBizException("update failed! failed count:" + data.getFailedIndexList().size());
        }
    }

    @Override
    public DataSaveResult saveOrUpdateReportData(List<ReportData> reportDataList, DynamicObject reportDy) {
        DataSaveResult dataSaveResult = new DataSaveResult();
        // Order matters: the update step records update ids and drops main rows missing from the
        // list, and doSave then adds only dirty rows not recorded as updated. Example: entity rows
        // 1 and 2 and dirty list rows 2 and 3 leave row 1 deleted, row 2 updated in place and row
        // 3 appended.
        doUpdateReportData(reportDataList, reportDy, dataSaveResult);
        doSave(reportDataList, reportDy, dataSaveResult);
        return dataSaveResult;
    }

    @Override
    public void saveOrUpdateRemarkEntry(List<ReportData> reportDataList, DataSaveResult dataSaveResult, DynamicObject reportDy) {
        // Remark rows whose report data id is recorded as deleted in dataSaveResult are dropped
        // before the lookup map is built, so they can't be matched or rewritten below.
        DynamicObjectCollection auxEntry = reportDy.getDynamicObjectCollection("auxentry");
        auxEntry.removeIf(entry -> dataSaveResult.containsDeleteId(entry.getLong("aux_reportdataid")));
        // Remaining rows are indexed by report data id, then by the pk of their aux_bdtype; two
        // rows with the same type under one report data id make toMap throw IllegalStateException.
        Map<Long, Map<Long, DynamicObject>> auxReportDataMapMap = auxEntry.stream()
                .collect(Collectors.groupingBy(d -> d.getLong("aux_reportdataid"),
                        Collectors.toMap(d -> (Long) d.getDynamicObject("aux_bdtype").getPkValue(),
                                Function.identity())));
        for (ReportData reportData : reportDataList) {
            // Only auxiliary rows that are dirty and have a non-empty value map are written; a
            // null dirty flag counts as clean.
            if (!reportData.isAuxiliaryInfo()) {
                continue;
            }
            Boolean dirty = reportData.isDirty();
            if (Objects.isNull(dirty) || !dirty) {
                continue;
            }
            Map<Long, String> auxiliaryValMap = reportData.getAuxiliaryValMap();
            if (MapUtils.isEmpty(auxiliaryValMap)) {
                continue;
            }

            Long reportDataId = reportData.getId();
            Map<Long, DynamicObject> auxMap = auxReportDataMapMap.getOrDefault(reportDataId, Collections.emptyMap());
            // When rows already exist for this report data id, each takes the map value for its
            // type, or an empty string if the map lacks that type; new rows are added only in the
            // branch below, when none exist yet. Example: rows for types 1 and 2 with map {1: "a"}
            // end as "a" and "".
            if (MapUtils.isNotEmpty(auxMap)) {
                for (Map.Entry<Long, DynamicObject> entry : auxMap.entrySet()) {
                    DynamicObject dynamicObject = entry.getValue();
                    Long key = entry.getKey();
                    String value = auxiliaryValMap.getOrDefault(key, "");
                    dynamicObject.set("aux_content", value);
                }
            } else {
                // With no existing rows, one new row is added per map entry, keyed by report data
                // id and type.
                for (Map.Entry<Long, String> entry : auxiliaryValMap.entrySet()) {
                    DynamicObject dynamicObject = auxEntry.addNew();
                    dynamicObject.set("aux_reportdataid", reportDataId);
                    dynamicObject.set("aux_bdtype", entry.getKey());
                    dynamicObject.set("aux_content", entry.getValue());
                }
            }
        }
    }

    @Override
    public void saveOrUpdateSourceIdEntry(List<ReportData> reportDataList, DataSaveResult dataSaveResult, DynamicObject reportDy) {
        DynamicObjectCollection sourceIdSaveEntry = reportDy.getDynamicObjectCollection("sourceidentry");
        // 删除底表数据
        sourceIdSaveEntry.removeIf(entry -> {
            // Each dropped row records its source document id and report data id pair in
            // dataSaveResult, the same mapping that newly added rows record below.
            boolean deleteFlag = dataSaveResult.containsDeleteId(entry.getLong("rdi_reportdataid"));
            if (deleteFlag) {
                dataSaveResult.addSourceIdAndIdMapping(entry.getLong("sourcedocid"), entry.getLong("rdi_reportdataid"));
            }
            return deleteFlag;
        });
        // Remaining rows are indexed by report data id, then by source document id; a repeated
        // pair makes toMap throw IllegalStateException.
        Map<Long, Map<Long, DynamicObject>> sourceIdEntryDataMap = sourceIdSaveEntry.stream()
                .collect(Collectors.groupingBy(d -> d.getLong("rdi_reportdataid"),
                        Collectors.toMap(d -> d.getLong("sourcedocid"), Function.identity())));
        for (ReportData reportData : reportDataList) {
            Boolean dirty = reportData.isDirty();
            if (Objects.isNull(dirty) || !dirty) {
                continue;
            }
            Long reportDataId = reportData.getId();
            List<Long> sourceIdList = reportData.getSourceIdList();
            Map<Long, DynamicObject> sourceIdEntryMap = sourceIdEntryDataMap.getOrDefault(reportDataId, Collections.emptyMap());
            // Rows with no source ids are skipped. Stored rows of a dirty report data are kept
            // even if their source id is no longer in its list, since rows are removed above only
            // for deleted ids.
            if (EmptyUtil.isEmpty(sourceIdList)) {
                continue;
            }
            for (Long sourceId : sourceIdList) {
                // Source ids already stored for this report data are skipped; only newly added
                // pairs are recorded in the result here.
                if (sourceIdEntryMap.containsKey(sourceId)) {
                    continue;
                }
                DynamicObject dynamicObject = sourceIdSaveEntry.addNew();
                dynamicObject.set("rdi_reportdataid", reportDataId);
                dynamicObject.set("sourcedocid", sourceId);
                dataSaveResult.addSourceIdAndIdMapping(sourceId, reportDataId);
            }
        }
    }

    @Override
    public void saveSourceIdEntry(List<ReportData> reportDataList) {
        // Unlike saveOrUpdateSourceIdEntry, no dirty flag is checked; every row with source ids
        // yields one entry per source id.
        List<SourceIdEntryData> sourceIdEntryDataList = new ArrayList<>(reportDataList.size());
        Set<Long> reportIds = new HashSet<>(2);
        for (ReportData reportData : reportDataList) {
            List<Long> sourceIdList = reportData.getSourceIdList();
            // Rows without source ids are skipped before their report id is counted, so they never
            // trigger the same-report check.
            if (EmptyUtil.isEmpty(sourceIdList)) {
                continue;
            }
            reportIds.add(reportData.getReportId());
            // On the second distinct report id among rows that have source ids the loop stops, and
            // the check below throws before anything is saved.
            if (reportIds.size() > 1) {
                break;
            }

            sourceIdEntryDataList.addAll(sourceIdList.stream()
                    .map(sourceId -> new SourceIdEntryData(reportData.getReportId(), reportData.getId(), sourceId))
                    .collect(Collectors.toList()));
        }
        if (reportIds.size() > 1) {
            throw new KDBizException("reportDataList should from the same Report!");
        }
        // 没有任何来源单据时无需保存
        if (reportIds.isEmpty()) {
            return;
        }
        // All collected entries are saved under the one report id found above.
        dataSaveService.saveEntryDataThrow(sourceIdEntryDataList, reportIds.iterator().next());
    }

    @Override
    public UpdateResult updateReportData(List<ReportData> reportDataList, Long systemId,
                                         String sql, DataParamFillBack<ReportData, List<Object>> biConsumer) {
        // The plain SQL string is wrapped as a SqlInfo lambda returning that string and passed to
        // the overload below.
        return updateReportData(reportDataList, systemId, () -> sql, biConsumer);
    }

    @Override
    public UpdateResult updateReportData(List<ReportData> reportDataList, Long systemId,
                                         IDataSaveService.SqlInfo sqlInfo, DataParamFillBack<ReportData, List<Object>> biConsumer) {
        // The fill-back callback receives each row and a parameter list to fill; the result of
        // updateBySqlInfo is returned as it is.
        return dataSaveService.updateBySqlInfo(sqlInfo, reportDataList, biConsumer);
    }

    private void doSave(List<ReportData> reportDataList, DynamicObject reportDy,
                        DataSaveResult dataSaveResult) {
        DynamicObjectCollection mainEntry = reportDy.getDynamicObjectCollection("maindimentry");
        DynamicObjectCollection detailDataEntry = reportDy.getDynamicObjectCollection("detailentry");
        // The system id comes from the bodysys reference on the report entity, not from the rows,
        // and is passed into every EntryReportData built here.
        Long systemId = reportDy.getLong(String.join(".", "bodysys", "id"));
        for (ReportData reportData : reportDataList) {

            Boolean dirty = reportData.isDirty();
            // A null dirty flag skips the row; a false flag also adds nothing, since the check
            // below needs it true.
            if (dirty == null) {
                continue;
            }
            Long reportDataId = reportData.getId();
            //数据需要保存
            if (dirty && !dataSaveResult.containsUpdateId(reportDataId)) {
                // Dirty rows recorded as updated already exist in the entity, so only dirty rows
                // absent from it reach here; they get a new main and a new detail entry, both
                // converted from the same EntryReportData.
                dataSaveResult.addSaveId(reportDataId);
                EntryReportData entryReportData = new EntryReportData(systemId, reportData);
                DynamicObject newEntry = mainEntry.addNew();
                ConverterUtils.convertWithArgs(DynamicObject.class, entryReportData, newEntry);

                DynamicObject detailEntry = detailDataEntry.addNew();
                ConverterUtils.convertWithArgs(DynamicObject.class, entryReportData, detailEntry);
                // 有来源单据的新增主维度数据需要记录
                if (CollectionUtils.isNotEmpty(reportData.getSourceIdList())) {
                    // Only the main entry is recorded for rows with source ids; the detail entry
                    // is not added to the result.
                    dataSaveResult.addSaveMainData(newEntry);
                }
            }
        }
    }

    private void doUpdateReportData(List<ReportData> reportDataList, DynamicObject reportDy,
                                    DataSaveResult dataSaveResult) {
        // toMap throws IllegalStateException when two rows share an id, so the list must hold
        // unique ids.
        Map<Long, ReportData> reportDataMap = reportDataList.stream().collect(Collectors.toMap(ReportData::getId, Function.identity()));
        Long systemId = reportDy.getLong(String.join(".", "bodysys", "id"));
        DynamicObjectCollection mainEntry = reportDy.getDynamicObjectCollection("maindimentry");
        DynamicObjectCollection detailDataEntry = reportDy.getDynamicObjectCollection("detailentry");
        // Detail rows are found through maindimdataid, the id of the main row they belong to; two
        // detail rows with the same main id make toMap throw.
        Map<Long, DynamicObject> mainDataIdToDetailEntryMap = detailDataEntry.stream()
                .collect(Collectors.toMap(o -> o.getLong("maindimdataid"), Functions.identity()));
        // Removals are queued and applied after the loop, so mainEntry is not changed while it is
        // being iterated.
        List<DynamicObject> waitRemoveEntryList = new LinkedList<>();
        List<DynamicObject> waitRemoveDetailEntryList = new LinkedList<>();
        for (DynamicObject entry : mainEntry) {
            Long entryId = (Long) entry.getPkValue();
            ReportData reportData = reportDataMap.get(entryId);
            // A main row whose id is not in the list counts as deleted: its id is recorded, and it
            // and its detail row, if any, are queued for removal.
            if (Objects.isNull(reportData)) {
                dataSaveResult.addDeleteId((Long) entry.getPkValue());
                waitRemoveEntryList.add(entry);
                DynamicObject detailEntry = mainDataIdToDetailEntryMap.get(entryId);
                if (Objects.nonNull(detailEntry)) {
                    waitRemoveDetailEntryList.add(detailEntry);
                }
                continue;
            }
            Boolean dirty = reportData.isDirty();
            // dirty的数据才需要更新
            if (Objects.nonNull(dirty) && dirty) {
                // Clean rows keep their stored values. Dirty rows overwrite the main row and its
                // detail row in place from one EntryReportData, and the recorded update id stops
                // doSave from adding them again.
                dataSaveResult.addUpdateId(reportData.getId());
                DynamicObject detailEntry = mainDataIdToDetailEntryMap.get(entryId);
                EntryReportData entryReportData = new EntryReportData(systemId, reportData);
                ConverterUtils.convertWithArgs(DynamicObject.class, entryReportData, entry);
                ConverterUtils.convertWithArgs(DynamicObject.class, entryReportData, detailEntry);
            }
        }
        // Only the removed main rows are handed to the result; removed detail rows are not
        // recorded.
        dataSaveResult.addDeleteMainDataList(waitRemoveEntryList);
        mainEntry.removeAll(waitRemoveEntryList);
        detailDataEntry.removeAll(waitRemoveDetailEntryList);
    }

    @Override
    public void saveOrUpdateAuxiliaryReportDataForFix(List<ReportDataWrapper> reportDataWrapperList) {
        if (EmptyUtil.isEmpty(reportDataWrapperList)) {
            return;
        }
        // Non-auxiliary wrappers are removed from the caller's own list, so the argument is
        // changed in place and must allow removal.
        reportDataWrapperList.removeIf(w -> !w.isAuxiliaryInfo());
        if (EmptyUtil.isEmpty(reportDataWrapperList)) {
            return;
        }
        // Both the insert and the update paths run under one required transaction handle. Any
        // exception is logged, marks the handle for rollback and is rethrown to the caller.
        try (TXHandle required = TX.required()) {
            try {
                // Wrappers are split by isNewData: true goes to the insert path and false to the
                // update path, and either side may be empty.
                Map<Boolean, List<ReportData>> auxiliaryReportDataMap = reportDataWrapperList.stream().collect(Collectors.groupingBy(ReportDataWrapper::isNewData,
                        Collectors.mapping(ReportDataWrapper::getReportData, Collectors.toList())));
                List<ReportData> saveAuxiliaryDataList = auxiliaryReportDataMap.getOrDefault(Boolean.TRUE, Collections.emptyList());
                // New data is inserted before existing data is updated, inside the same handle.
                doSaveAuxiliaryReportDataForFix(saveAuxiliaryDataList);
                List<ReportData> updateAuxiliaryDataList = auxiliaryReportDataMap.getOrDefault(Boolean.FALSE, Collections.emptyList());
                doUpdateAuxiliaryReportDataForFix(updateAuxiliaryDataList);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                required.markRollback();
                throw e;
            }
        }
    }

    private void doUpdateAuxiliaryReportDataForFix(List<ReportData> updateAuxiliaryDataList) {
        if (EmptyUtil.isEmpty(updateAuxiliaryDataList)) {
            return;
        }
        // Each entry of a row's value map becomes one auxiliary record, and rows with an empty map
        // add nothing; example: a row with fields 7 and 9 yields two records sharing its report
        // and report data ids.
        List<AuxiliaryReportData> auxiliaryReportDataList = new ArrayList<>(updateAuxiliaryDataList.size());
        for (ReportData reportData : updateAuxiliaryDataList) {
            Map<Long, String> auxiliaryValMap = reportData.getAuxiliaryValMap();
            if (MapUtils.isEmpty(auxiliaryValMap)) {
                continue;
            }
            for (Map.Entry<Long, String> entry : auxiliaryValMap.entrySet()) {
                auxiliaryReportDataList.add(new AuxiliaryReportData()
                        .setReportDataId(reportData.getId())
                        .setReportId(reportData.getReportId())
                        .setAuxiliaryFieldId(entry.getKey())
                        .setContent(entry.getValue()));
            }
        }
        if (EmptyUtil.isEmpty(auxiliaryReportDataList)) {
            return;
        }
        // A null bitmap means the query found nothing, so every record is inserted with fresh ids.
        BitMap<Long, Long> bitMap = getExistsAuxiliaryInfo(auxiliaryReportDataList);
        if (bitMap == null) {
            generateIdAndSave(auxiliaryReportDataList);
            return;
        }
        List<AuxiliaryReportData> updateAuxiliaryReportDataList = new ArrayList<>(16);
        List<AuxiliaryReportData> saveAuxiliaryReportDataList = new ArrayList<>(16);
        for (AuxiliaryReportData auxiliaryReportData : auxiliaryReportDataList) {
            // The lookup keys are the record's report id and report data id; the record is updated
            // only when its field id is in the set the bitmap returns for those keys, and inserted
            // otherwise.
            Set<Long> keys = new HashSet<>(4);
            keys.add(auxiliaryReportData.getReportId());
            keys.add(auxiliaryReportData.getReportDataId());
            Set<Long> auxIds = bitMap.findSet(keys);
            if (auxIds.contains(auxiliaryReportData.getAuxiliaryFieldId())) {
                updateAuxiliaryReportDataList.add(auxiliaryReportData);
            } else {
                saveAuxiliaryReportDataList.add(auxiliaryReportData);
            }
        }
        // Parameters are added in placeholder order: content, then the report id for fid, the
        // report data id and the field id.
        dataSaveService.updateAndCheckResult(() -> "update t_fpm_report_auxiliary set fcontent=? where fid=? and freportdataid=? and fbdtype=?", updateAuxiliaryReportDataList, (t, d) -> {
            d.add(t.getContent());
            d.add(t.getReportId());
            d.add(t.getReportDataId());
            d.add(t.getAuxiliaryFieldId());
        });
        // Records not found as stored are inserted after the updates have run.
        generateIdAndSave(saveAuxiliaryReportDataList);
    }

    private void generateIdAndSave(List<AuxiliaryReportData> saveAuxiliaryReportDataList) {
        if (EmptyUtil.isEmpty(saveAuxiliaryReportDataList)) {
            return;
        }
        // One id is generated per record and handed out in list order; the records are then
        // grouped by report id and saved one report at a time.
        Deque<Long> deque = CommonUtils.batchGenerateIds(saveAuxiliaryReportDataList.size());
        saveAuxiliaryReportDataList.forEach(rd -> rd.setId(deque.poll()));
        Map<Long, List<AuxiliaryReportData>> reportAuxMap = saveAuxiliaryReportDataList.stream()
                .collect(Collectors.groupingBy(AuxiliaryReportData::getReportId));
        reportAuxMap.forEach((k, v) -> dataSaveService.saveEntryDataThrow(v, k));
    }

    private BitMap<Long, Long> getExistsAuxiliaryInfo(List<AuxiliaryReportData> auxiliaryReportDataList) {
        if (EmptyUtil.isEmpty(auxiliaryReportDataList)) {
            return null;
        }
        // The filter matches report ids and report data ids as two separate in-lists, not as
        // pairs.
        Set<Long> reportIds = new HashSet<>(4);
        Set<Long> reportDataIds = new HashSet<>(auxiliaryReportDataList.size());
        for (AuxiliaryReportData auxiliaryReportData : auxiliaryReportDataList) {
            reportIds.add(auxiliaryReportData.getReportId());
            reportDataIds.add(auxiliaryReportData.getReportDataId());
        }

        String auxEntryDataIdProp = String.join(".", "auxentry", "aux_reportdataid");
        String auxEntryAuxIdProp = String.join(".", "auxentry", "aux_bdtype");
        String selectFields = String.join(",", "id", auxEntryDataIdProp,
                auxEntryAuxIdProp);

        QFilter qFilter = new QFilter("id", "in", reportIds)
                .and(auxEntryDataIdProp, "in", reportDataIds);
        // Each result row is one auxiliary entry of a report, with its report id, report data id
        // and type id; an empty result returns null, which the caller treats as nothing stored.
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_report", selectFields, new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(query)) {
            return null;
        }
        // Each type id is added under both the report id key and the report data id key, matching
        // the two-key set the caller passes to findSet.
        BitMap<Long, Long> bitMap = new BitMap<>(auxiliaryReportDataList.size());
        for (DynamicObject dynamicObject : query) {
            long reportId = dynamicObject.getLong("id");
            long reportDataId = dynamicObject.getLong(auxEntryDataIdProp);
            long auxId = dynamicObject.getLong(auxEntryAuxIdProp);
            bitMap.addValue(reportId, auxId);
            bitMap.addValue(reportDataId, auxId);
        }
        return bitMap;
    }

    private void doSaveAuxiliaryReportDataForFix(List<ReportData> saveAuxiliaryDataList) {
        // The total size of all non-empty value maps sets how many ids are generated; example:
        // maps of 2 and 3 entries give 5 ids, one per auxiliary record.
        Integer count = saveAuxiliaryDataList
                .stream()
                .map(ReportData::getAuxiliaryValMap)
                .filter(MapUtils::isNotEmpty)
                .map(Map::size)
                .reduce(0, Integer::sum);
        Deque<Long> deque = CommonUtils.batchGenerateIds(count);
        List<MainEntryReportData> mainEntryReportDataList = new ArrayList<>(saveAuxiliaryDataList.size());
        List<DetailEntryReportData> detailEntryReportDataList = new ArrayList<>(saveAuxiliaryDataList.size());
        List<AuxiliaryReportData> auxiliaryReportDataList = new ArrayList<>(count);
        // Every new row gets a main and a detail entry even when its value map is empty; only the
        // main entry has its system id set explicitly here.
        for (ReportData reportData : saveAuxiliaryDataList) {
            MainEntryReportData mainEntryReportData = new MainEntryReportData(reportData);
            mainEntryReportData.setSystemId(reportData.getSystemId());
            mainEntryReportDataList.add(mainEntryReportData);
            detailEntryReportDataList.add(new DetailEntryReportData(reportData));

            Map<Long, String> auxiliaryValMap = reportData.getAuxiliaryValMap();
            if (MapUtils.isEmpty(auxiliaryValMap)) {
                continue;
            }
            for (Map.Entry<Long, String> entry : auxiliaryValMap.entrySet()) {
                auxiliaryReportDataList.add(new AuxiliaryReportData()
                        .setId(deque.poll())
                        .setReportDataId(reportData.getId())
                        .setReportId(reportData.getReportId())
                        .setAuxiliaryFieldId(entry.getKey())
                        .setContent(entry.getValue()));
            }
        }
        // All three kinds of records are grouped by report id and saved per report: all main
        // entries first, then all detail entries, then the auxiliary records.
        Map<Long, List<MainEntryReportData>> mainEntryReportDataListMap = mainEntryReportDataList.stream()
                .collect(Collectors.groupingBy(ReportData::getReportId));
        Map<Long, List<DetailEntryReportData>> detailEntryReportDataMap = detailEntryReportDataList.stream()
                .collect(Collectors.groupingBy(ReportData::getReportId));
        Map<Long, List<AuxiliaryReportData>> auxiliaryReportDataListMap = auxiliaryReportDataList.stream()
                .collect(Collectors.groupingBy(AuxiliaryReportData::getReportId));

        mainEntryReportDataListMap.forEach((k, v) -> dataSaveService.saveEntryDataThrow(v, k));
        detailEntryReportDataMap.forEach((k, v) -> dataSaveService.saveEntryDataThrow(v, k));
        auxiliaryReportDataListMap.forEach((k, v) -> dataSaveService.saveEntryDataThrow(v, k));
    }
}

/*
 * Reads and saves plan-change (adjustment) records of the "fpm_reportplan_adjust" entity. A load
 * first reads the header, then decides which report ids to cover: the comma-separated
 * originalreportids, the mainreportid, or one id the caller passes in. Those reports are loaded in
 * short form through ReportRepository, and each report id is mapped to the detail dimensions of
 * its system. Two DataSets are then built: one of adjust-amount entries, and one of main entries
 * joined to their detail entries. These go into a ReportChangeConvertParam, which is wrapped with
 * the header and auxiliary entries in a DynamicObjectData that ConverterUtils turns into a
 * PlanChangeRecord. Saving does the reverse conversion and runs the "save" operation.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.report.DynamicObjectData;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReportAuxEntry;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeConvertParam;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.dto.PlanChangeReportQDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.utils.DataSetUtil;
import kd.tmc.fpm.business.utils.DimensionMappingHelper;
import kd.tmc.fpm.common.property.ReportPlanAdjustProp;

import org.apache.commons.collections.CollectionUtils;

public class PlanChangeRepository implements IPlanChangeRepository {

    /**
     * Shared by every getReportList call to load the short report data.
     */
    private ReportRepository reportRepository = new ReportRepository();

    @Override
    public PlanChangeRecord load(Long id) {
        // queryOne gives no object for an unknown id, and the method then returns null.
        DynamicObject reportAdjust = QueryServiceHelper.queryOne("fpm_reportplan_adjust",
                ReportPlanAdjustProp.HEAD_SELECT_FIELDS, new QFilter("id", "=", id).toArray());
        if (EmptyUtil.isEmpty(reportAdjust)) {
            return null;
        }
        ReportChangeConvertParam.ReportChangeQueryParamBuilder builder = ReportChangeConvertParam.builder();
        // 进行详细数据的 转换
        List<Long> reportIdList = Arrays.stream(reportAdjust.getString("originalreportids").split(","))
                .map(Long::valueOf).collect(Collectors.toList());
        // originalreportids holds ids joined by commas, so "101,102" becomes [101, 102], and all
        // of these reports are loaded.
        List<Report> reportList = getReportList(reportIdList.toArray(new Long[]{}));

        Map<Long, List<Dimension>> detailDimensionMap = getDetailDimensionMap(reportList);

        // 调整申请详情查询
        Long recordId = reportAdjust.getLong("id");
        // The business system id picks the dimension mapping that decides which detail fields
        // getMainJsonDetailDataSet selects.
        long systemId = reportAdjust.getLong("bodysys");
        builder.adjustAmtInfoDataSet(getAdjustAmtInfoDataSet(recordId)).
                mainJsonDetailDataSet(getMainJsonDetailDataSet(recordId, reportIdList, systemId));
        builder.reports(reportList).detailDimensionMap(detailDimensionMap);

        // true sits in the position where getDynamicObjectData passes needConvertEntry, matching
        // the entry DataSets built just above.
        DynamicObjectData dynamicObjectData = new DynamicObjectData(reportAdjust, builder.build(), true);
        // This constructor gets no auxentry collection, so the auxiliary entries are queried
        // separately and set on the data afterwards.
        fillAuxInfo(recordId, dynamicObjectData);
        return ConverterUtils.convert(PlanChangeRecord.class, dynamicObjectData);
    }

    @Override
    public List<PlanChangeRecord> load(Collection<Long> idList) {
        // Defaults along the overload chain are onlyQueryMain false, needConvertEntry true and
        // needFullDim false.
        return load(idList, false);
    }

    @Override
    public List<PlanChangeRecord> load(Collection<Long> idList, boolean onlyQueryMain) {
        return load(idList, onlyQueryMain, true);
    }

    @Override
    public List<PlanChangeRecord> load(Collection<Long> idList, boolean onlyQueryMain, boolean needConvertEntry) {
        return load(idList, onlyQueryMain, needConvertEntry, false);
    }

    @Override
    public List<PlanChangeRecord> load(Collection<Long> idList, boolean onlyQueryMain, boolean needConvertEntry, boolean needFullDim) {
        // Whole objects are loaded because getDynamicObjectData reads the primary key,
        // "bodysys.id" and the auxentry collection from them.
        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_reportplan_adjust",
                ReportPlanAdjustProp.HEAD_SELECT_FIELDS, new QFilter[]{new QFilter("id",
                        "in", idList)});
        // Each record runs its own report and DataSet queries. With onlyQueryMain only
        // mainreportid is used; otherwise null is passed, the empty case that getDynamicObjectData
        // replaces with originalreportids.
        return Arrays.stream(dynamicObjects)
                .map(dynamicObject -> getDynamicObjectData(dynamicObject,
                        needConvertEntry, onlyQueryMain ? new Long[]{dynamicObject.getLong("mainreportid")} : null))
                .map(dynamicObjectData -> ConverterUtils.convertWithArgs(PlanChangeRecord.class, dynamicObjectData, needFullDim))
                .collect(Collectors.toList());
    }

    @Override
    public List<PlanChangeRecord> load(PlanChangeReportQDTO qDto) {
        // A filter is added only for a criterion that is set. Both the single period and the
        // period list can apply together, and the query ANDs them.
        List<QFilter> qFilterList = new ArrayList<>(16);
        if (qDto.getBodySysId() != null) {
            qFilterList.add(new QFilter("bodysys", "=", qDto.getBodySysId()));
        }
        if (qDto.getReportPeriodId() != null) {
            qFilterList.add(new QFilter("reportperiod", "=", qDto.getReportPeriodId()));
        }
        if (!CollectionUtils.isEmpty(qDto.getReportPeriodIdList())) {
            qFilterList.add(new QFilter("reportperiod", "in", qDto.getReportPeriodIdList()));
        }
        if (qDto.getReportOrgId() != null) {
            qFilterList.add(new QFilter("reportorg", "=", qDto.getReportOrgId()));
        }
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_reportplan_adjust",
                qFilterList.toArray(new QFilter[0]), null, -1);
        // The primary keys are cast to Long and sent through the full list load with its default
        // flags.
        return load(ids.stream().map(item -> (Long) item).collect(Collectors.toList()));
    }

    @Override
    public PlanChangeRecord load(Long id, Long reportId) {
        // Works like load(Long), but the report list and main entries cover only the given
        // reportId instead of originalreportids.
        DynamicObjectCollection resultCollection = QueryServiceHelper.query("fpm_reportplan_adjust",
                ReportPlanAdjustProp.HEAD_SELECT_FIELDS, new QFilter[]{new QFilter("id", "=", id)});
        if (CollectionUtils.isEmpty(resultCollection)) {
            return null;
        }
        // Only the first row is used as the header.
        DynamicObject dynamicObject = resultCollection.get(0);
        long systemId = dynamicObject.getLong("bodysys");

        ReportChangeConvertParam.ReportChangeQueryParamBuilder builder = ReportChangeConvertParam.builder();
        // 进行详细数据的 转换  此处需要根据 当前reportId来进行详情数据的查询
        List<Report> reportList = getReportList(reportId);
        Map<Long, List<Dimension>> detailDimensionMap = getDetailDimensionMap(reportList);
        // 调整申请详情查询
        Long recordId = dynamicObject.getLong("id");
        builder.adjustAmtInfoDataSet(getAdjustAmtInfoDataSet(recordId))
                .mainJsonDetailDataSet(getMainJsonDetailDataSet(recordId, Collections.singletonList(reportId), systemId));
        builder.reports(reportList).detailDimensionMap(detailDimensionMap);


        DynamicObjectData dynamicObjectData = new DynamicObjectData(dynamicObject, builder.build(), true);
        fillAuxInfo(recordId, dynamicObjectData);
        return ConverterUtils.convert(PlanChangeRecord.class, dynamicObjectData);
    }

    @Override
    public Long save(PlanChangeRecord changeRecord) {
        DynamicObject dynamicObject = ConverterUtils.convert(DynamicObject.class, changeRecord);
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("save",
                "fpm_reportplan_adjust", new DynamicObject[]{dynamicObject}, OperateOption.create());
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Returns 0L when the operation reports no successful key, so callers must treat 0 as "not
        // saved".
        return CollectionUtils.isEmpty(successPkIds) ? 0L : (Long) successPkIds.get(0);
    }

    // ~私有方法区

    /**
     * 查询报表简要信息
     */
    private List<Report> getReportList(Long... reportIdArr) {
        // The set drops duplicate ids. The DTO asks for the template, period type, period member
        // and company member of each report.
        Set<Long> reportIds = new HashSet<>(Arrays.asList(reportIdArr));
        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        reportNeedPropDTO.setNeedTemplate(true);
        reportNeedPropDTO.setNeedReportPeriodType(true);
        reportNeedPropDTO.setNeedPeriodMember(true);
        reportNeedPropDTO.setNeedCompanyMember(true);

        return reportRepository.loadSimpleReport(reportIds, reportNeedPropDTO);
    }

    private DynamicObjectData getDynamicObjectData(DynamicObject dynamicObject, boolean needConvertEntry, Long... reportIds) {
        ReportChangeConvertParam.ReportChangeQueryParamBuilder builder = ReportChangeConvertParam.builder();
        // When no ids are given, they come from the comma-separated originalreportids of the
        // loaded header.
        if (EmptyUtil.isEmpty(reportIds)) {
            List<Long> reportIdList = Arrays.stream(dynamicObject.getString("originalreportids").split(","))
                    .map(Long::valueOf).collect(Collectors.toList());
            reportIds = reportIdList.toArray(new Long[]{});
        }
        List<Report> reportList = getReportList(reportIds);
        Map<Long, List<Dimension>> detailDimensionMap = getDetailDimensionMap(reportList);
        // 转换明细数据时 需要使用的主字段 id, 业务系统
        Long recordId = (Long) dynamicObject.getPkValue();
        // A loaded object holds bodysys as a referenced object, so its id is read through the
        // "bodysys.id" path.
        long systemId = dynamicObject.getLong("bodysys.id");
        // Without needConvertEntry no entry DataSets are queried, and only the reports and the
        // dimension map reach the builder.
        if (needConvertEntry) {
            builder.adjustAmtInfoDataSet(getAdjustAmtInfoDataSet(recordId)).
                    mainJsonDetailDataSet(getMainJsonDetailDataSet(recordId, Arrays.asList(reportIds), systemId));
        }
        builder.reports(reportList).detailDimensionMap(detailDimensionMap);
        // The auxiliary entries come straight from the loaded object's auxentry collection, unlike
        // the two single-record loads, which query them through fillAuxInfo.
        return new DynamicObjectData(dynamicObject, builder.build(), needConvertEntry, dynamicObject.getDynamicObjectCollection("auxentry"));
    }

    private Map<Long, List<Dimension>> getDetailDimensionMap(List<Report> reports) {
        // Grouping by system means detail dimensions are fetched once per system, not once per
        // report.
        Map<Long, List<Report>> systemReportListMap = reports.stream()
                .collect(Collectors.groupingBy(Report::getSystemId));
        Map<Long, List<Dimension>> systemDetailFieldListMap
                = new DetailPlanFieldsRepository().getDetailDimensionGroupBySystemId(systemReportListMap.keySet());

        // Suppose reports 1 and 2 belong to system 10 and report 3 to system 20, and dimensions
        // come back only for system 10. The map is then {1: dims10, 2: dims10}, and report 3 has
        // no key.
        Map<Long, List<Dimension>> map = new HashMap<>(reports.size());
        for (Map.Entry<Long, List<Dimension>> entry : systemDetailFieldListMap.entrySet()) {
            Long systemId = entry.getKey();
            List<Report> reportList = systemReportListMap.getOrDefault(systemId, Collections.emptyList());
            for (Report report : reportList) {
                map.computeIfAbsent(report.getId(), key -> entry.getValue());
            }
        }
        return map;
    }

    /**
     * 查询主分录并关联明细分录，明细字段按体系的维度映射动态取出
     */
    private DataSet getMainJsonDetailDataSet(Long recordId, List<Long> reportIds, Long systemId) {
        // Limits the query to this record's main entries whose original report is among reportIds.
        QFilter qFilter = new QFilter("id", "=", recordId)
                .and(new QFilter(String.join(".", "main_entryentity", "main_originalreportid"),
                        "in", reportIds));

        // The entry id is added to the selected fields because the join with detail entries needs
        // it. Every field is prefixed with "main_entryentity.".
        Set<String> fieldSet = new HashSet<>(ReportPlanAdjustProp.SELECT_MAIN_ENTRY_FIELDS);
        fieldSet.add("id");
        DataSet mainEntryDataSet = QueryServiceHelper.queryDataSet("reportAdjust.queryMainData", "fpm_reportplan_adjust",
                fieldSet.stream().map(field -> String.join(".", "main_entryentity", field)).collect(Collectors.joining(",")),
                new QFilter[]{qFilter}, "");

        String mainIdProp = String.join(".", "main_entryentity", "id");
        // Iterating a DataSet consumes it, so the ids are read from a copy and mainEntryDataSet
        // stays whole for the join below.
        DataSet mainEntryIdDS = mainEntryDataSet.copy().select(mainIdProp);
        Set<Long> mainEntryIds = new HashSet<>(128);
        while (mainEntryIdDS.hasNext()) {
            mainEntryIds.add(mainEntryIdDS.next().getLong(mainIdProp));
        }

        // 组合的是动态的查询字段名称
        String mainDataEntryId = String.join(".", "detail_entryentity", "detail_maindimdataid");
        // The mapping values are the detail field paths for this system, and they are joined into
        // the select list.
        Map<String, String> adjustDetailDimensionMappingMap = DimensionMappingHelper.getAdjustDetailMappingWithEntry(systemId);
        String detailSelectedFields = String.join(",", adjustDetailDimensionMappingMap.values());

        String selectedFields = String.join(",", detailSelectedFields,
                String.join(".", "detail_entryentity", "detail_maindimdataid"),
                String.join(".", "detail_entryentity", "detail_remark"));

        // Detail rows are found through the main entry ids collected above, not through the header
        // id.
        DataSet detailEntryDataSet = QueryServiceHelper.queryDataSet("reportAdjust.queryDetailData", "fpm_reportplan_adjust",
                selectedFields,
                new QFilter[]{new QFilter(mainDataEntryId, "in", mainEntryIds)}, "");

        // Joins each main entry to the detail rows whose detail_maindimdataid equals its id,
        // keeping every field from both sides.
        DataSet dataSet = mainEntryDataSet.join(detailEntryDataSet)
                .on(mainIdProp, mainDataEntryId)
                .select(DataSetUtil.getSelectFields(mainEntryDataSet).split(","), DataSetUtil.getSelectFields(detailEntryDataSet).split(","))
                .finish();
        // The source DataSets are closed once the join has finished. The caller owns the returned
        // DataSet.
        DataSetUtil.closeDataSet(mainEntryDataSet, detailEntryDataSet);

        return dataSet;
    }

    /**
     * adjust调整分录查询
     */
    private DataSet getAdjustAmtInfoDataSet(Long recordId) {
        QFilter qFilter = new QFilter("id", "=", recordId);

        // Selects the header id plus each adjust entry field, prefixed with "adjust_entryentity.".
        DataSet adjustAmtInfoDataSet = QueryServiceHelper.queryDataSet("reportAdjust.queryAdjustAmtInfoData",
                "fpm_reportplan_adjust",
                "id," + ReportPlanAdjustProp.SELECT_ADJUST_ENTRY_FIELDS.stream()
                        .map(field -> String.join(".", "adjust_entryentity", field))
                        .collect(Collectors.joining(",")),
                new QFilter[]{qFilter}, "");
        return adjustAmtInfoDataSet;
    }

    /**
     * 查询调整业务辅助字段
     */
    private void fillAuxInfo(Long recordId, DynamicObjectData dynamicObjectData) {

        QFilter qFilter = new QFilter("id", "=", recordId);
        // Try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet adjustAuxDataSet = QueryServiceHelper.queryDataSet("reportAdjust.queryAdjustAux",
                "fpm_reportplan_adjust",
                "id," + ReportPlanAdjustProp.SELECT_ADJUST_AUX_ENTRY_FIELDS.stream()
                        .map(field -> String.join(".", "auxentry", field)).collect(Collectors.joining(",")),
                new QFilter[]{qFilter}, "")) {
            List<PlanChangeReportAuxEntry> auxEntryList = new ArrayList<>(10);
            while (adjustAuxDataSet.hasNext()) {
                Row next = adjustAuxDataSet.next();
                Long reportDataId = next.getLong(String.join(".", "auxentry", "aux_reportdataid"));
                Long auxBaseDataId = next.getLong(String.join(".", "auxentry", "aux_bdtype"));
                String content = next.getString(String.join(".", "auxentry", "aux_content"));

                PlanChangeReportAuxEntry auxEntry = new PlanChangeReportAuxEntry();
                auxEntry.setReportDataId(reportDataId);
                // The auxiliary field gets only its id, from aux_bdtype; its other properties stay
                // unset.
                AuxiliaryField auxiliaryField = new AuxiliaryField();
                auxiliaryField.setId(auxBaseDataId);
                auxEntry.setAuxiliaryField(auxiliaryField);
                auxEntry.setContent(content);
                auxEntryList.add(auxEntry);
            }
            // Replaces the auxiliary entries on the data with the queried list, which is empty
            // when the record has none.
            dynamicObjectData.setReportAuxEntry(auxEntryList);
        }
    }

}

/*
 * Writes a list of plan change reports onto an fpm_reportplan_adjust record, loading it by id when
 * it exists or creating a new one. The adjust amount entry is rebuilt from scratch each time. The
 * main, detail and aux entries are instead merged by report data id. Rows whose id is missing from
 * the incoming change data are pruned, only dirty change data is rewritten, and data flagged for
 * deletion removes its main and detail rows. Dimension values are routed through a per-system
 * mapping from dimension number to property name: detail dimensions go to the detail row, custom
 * dimensions go to a sequence-based main-row property, and all others go to the main row.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.AdjustAmtInfo;
import kd.tmc.fpm.business.domain.model.report.ListPlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionMappingHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class PlanChangeReportDynamicCollectionConverter implements IConverter<DynamicObject, ListPlanChangeReport> {
    @Override
    public DynamicObject convert(ListPlanChangeReport listPlanChangeReport) {
        // For an existing record, the main, detail and aux rows already stored are updated in
        // place rather than recreated.
        DynamicObject dynamicObject = getChangeRecord(listPlanChangeReport.getRecordId());
        List<PlanChangeReport> reportList = listPlanChangeReport.getReportList();
        fillMainAndDetailEntryData(dynamicObject, reportList);
        fillAdjustAmountInfoEntryData(dynamicObject, listPlanChangeReport.getAdjustAmtInfoList());
        return dynamicObject;
    }

    private void fillAdjustAmountInfoEntryData(DynamicObject dynamicObject, List<AdjustAmtInfo> adjustAmtInfoList) {
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("adjust_entryentity");
        // Clearing first means rows from earlier saves never survive. A null or empty info list
        // leaves the entry empty.
        clearEntry(dynamicObjectCollection);
        if (CollectionUtils.isEmpty(adjustAmtInfoList)) {
            return;
        }
        for (AdjustAmtInfo adjustAmtInfo : adjustAmtInfoList) {
            DynamicObject amtAdjustInfoEntry = dynamicObjectCollection.addNew();
            amtAdjustInfoEntry.set("adjust_currency", adjustAmtInfo.getCombinationKey().getCurrencyId());
            amtAdjustInfoEntry.set("adjust_custompage1", adjustAmtInfo.getCombinationKey().getCustomPageDimensionMember1());
            amtAdjustInfoEntry.set("adjust_custompage2", adjustAmtInfo.getCombinationKey().getCustomPageDimensionMember2());
            amtAdjustInfoEntry.set("adjust_amtunit", adjustAmtInfo.getAmountUnit().getNumber());
            amtAdjustInfoEntry.set("adjust_adjustsumamtin", adjustAmtInfo.getAdjustSumAmtIn());
            amtAdjustInfoEntry.set("adjust_adjustsumamtout", adjustAmtInfo.getAdjustSumAmtOut());
            amtAdjustInfoEntry.set("adjust_adjustsumamtbal", adjustAmtInfo.getAdjustSumAmtBal());
        }
    }

    /**
     * A null varargs array is ignored, but each collection passed in must itself be non-null.
     */
    private void clearEntry(DynamicObjectCollection... dynamicObjectCollections) {
        if (Objects.isNull(dynamicObjectCollections)) {
            return;
        }
        for (DynamicObjectCollection dynamicObjectCollection : dynamicObjectCollections) {
            dynamicObjectCollection.clear();
        }
    }

    private void fillMainAndDetailEntryData(DynamicObject dynamicObject, List<PlanChangeReport> reportList) {
        DynamicObjectCollection mainDynamicObjectCollection = dynamicObject.getDynamicObjectCollection("main_entryentity");
        DynamicObjectCollection detailDynamicObjectCollection = dynamicObject.getDynamicObjectCollection("detail_entryentity");
        DynamicObjectCollection auxDynamicObjectCollection = dynamicObject.getDynamicObjectCollection("auxentry");
        // Collectors.toMap throws IllegalStateException on a duplicate key, so main row primary
        // keys and detail_maindimdataid values must each be unique. Both maps are built before the
        // pruning below.
        Map<Object, DynamicObject> mainEntryDataMappingMap = mainDynamicObjectCollection.stream().
                collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));
        Map<Long, DynamicObject> detailEntryDataMappingMap = detailDynamicObjectCollection.stream()
                .collect(Collectors.toMap(o -> o.getLong("detail_maindimdataid"), Function.identity()));
        // A null or empty report list returns before any pruning, so the existing main, detail and
        // aux rows are kept untouched.
        if (CollectionUtils.isEmpty(reportList)) {
            return;
        }
        // Only ReportChangeData items take part. Plain ReportData in a report is neither written
        // nor counted as kept.
        List<ReportChangeData> reportChangeDataList = reportList.stream().flatMap(report -> report.getReportDataList().stream()).filter(ReportChangeData.class::isInstance).map(reportData -> (ReportChangeData) reportData).collect(Collectors.toList());
        Set<Long> reportDataIdSet = reportChangeDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
        // A row survives only if its id property matches some incoming change data id. The aux
        // rows are matched on aux_reportdataid.
        removeEntryDataIfNotInReportDataList(mainDynamicObjectCollection, "id", reportDataIdSet);
        removeEntryDataIfNotInReportDataList(detailDynamicObjectCollection, "detail_maindimdataid", reportDataIdSet);
        removeEntryDataIfNotInReportDataList(auxDynamicObjectCollection, "aux_reportdataid", reportDataIdSet);
        long systemId = dynamicObject.getLong("bodysys.id");
        // The mapping turns a dimension number into the property name used to store that
        // dimension's value.
        Map<String, String> dimensionMappingMap = DimensionMappingHelper.getAdjustAllDimMappingWithoutEntry(systemId);
        for (ReportChangeData reportChangeData : reportChangeDataList) {
            // A null dirty flag counts as clean. Clean data leaves its rows as they are, apart
            // from the pruning above.
            if (reportChangeData.isDirty() == null || !reportChangeData.isDirty()) {
                continue;
            }
            DynamicObject mainEntry;
            DynamicObject detailEntry;
            // A change data id not yet among the main rows gets one new main row and one new
            // detail row. A known id reuses the existing pair, with the detail row found through
            // detail_maindimdataid.
            if (!mainEntryDataMappingMap.containsKey(reportChangeData.getId())) {
                mainEntry = mainDynamicObjectCollection.addNew();
                detailEntry = detailDynamicObjectCollection.addNew();
            } else {
                mainEntry = mainEntryDataMappingMap.get(reportChangeData.getId());
                detailEntry = detailEntryDataMappingMap.get(reportChangeData.getId());
            }
            // Deletion removes both rows, including a pair that was only just added above, and
            // skips the aux entry.
            if(reportChangeData.isDelete()){
                mainDynamicObjectCollection.remove(mainEntry);
                detailDynamicObjectCollection.remove(detailEntry);
                continue;
            }
            // The main row is filled first because fillMainEntryField assigns a generated id when
            // the data has none. The detail and aux rows then reuse that same id.
            fillMainEntryField(dynamicObject, reportChangeData, mainEntry);
            fillDetailEntryField(dynamicObject, reportChangeData, detailEntry);
            List<TemplateDim> dimList = reportChangeData.getDimList();
            List<Object> dimValList = reportChangeData.getDimValList();
            Object value = null;
            // dimList and dimValList are read in parallel by index, so the value list must be at
            // least as long as the dimension list.
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                value = dimValList.get(i);
                DimensionType dimType = templateDim.getDimType();
                if (DimensionType.DETAILDIM.getNumber().equals(dimType.getNumber())) {
                    DetailDimType detailDimType = templateDim.getDetailDimType();
                    // A detail dimension with no mapped property is skipped, leaving its detail
                    // field unchanged.
                    if (!dimensionMappingMap.containsKey(detailDimType.getNumber())) {
                        continue;
                    }
                    if(DetailDimType.isExtraField(detailDimType) && value instanceof Date){
                        // Dates in extra fields are stored as epoch milliseconds.
                        value = ((Date) value).getTime();
                    }
                    detailEntry.set(dimensionMappingMap.get(detailDimType.getNumber()), value);
                } else if (DimensionType.CUSTOM.getNumber().equals(dimType.getNumber())) {
                    fillCustomDimVal(mainEntry, value, templateDim, dynamicObject.getDynamicObject("bodysys").getLong("id"));
                } else {
                    mainEntry.set(dimensionMappingMap.get(dimType.getNumber()), value);
                }
            }
            // 填充辅助账变化数据
            fillAuxEntry(reportChangeData, auxDynamicObjectCollection);
        }
    }

    /**
     * Each map pair is an aux type id and its content. A row matching both this data's id and that
     * type is updated even when the content is empty. A new row is added only when the content is
     * non-empty. For example, {7: ""} with no type 7 row adds nothing, while with an existing row
     * it blanks that row's content.
     */
    private void fillAuxEntry(ReportChangeData reportChangeData, DynamicObjectCollection auxDynamicObjectCollection) {
        Map<Long, String> auxiliaryValMap = reportChangeData.getAuxiliaryValMap();
        if(MapUtils.isNotEmpty(auxiliaryValMap)){
            auxiliaryValMap.forEach((k,v)->{
                Optional<DynamicObject> dynamicObjectOpt = auxDynamicObjectCollection.stream().filter(
                        dy -> reportChangeData.getId().compareTo(dy.getLong("aux_reportdataid")) == 0 //分录上的对应行的数据ID 与 业务数据ID相等
                ).filter(
                        dy -> k.compareTo(dy.getDynamicObject("aux_bdtype").getLong("id")) == 0  //分录上的对应行的辅助账类型与创建的辅助账类型相等
                ).findAny();
                // 如果存在则更新单据体对应行数据；如果不存在且新的内容非空，则新增分录行并写入
                if(dynamicObjectOpt.isPresent()){
                    DynamicObject dynamicObject = dynamicObjectOpt.get();
                    dynamicObject.set("aux_reportdataid",reportChangeData.getId());
                    dynamicObject.set("aux_bdtype",k);
                    dynamicObject.set("aux_content",v);
                }else{
                    if(EmptyUtil.isNotEmpty(v)){
                        DynamicObject dynamicObject = auxDynamicObjectCollection.addNew();
                        dynamicObject.set("aux_reportdataid",reportChangeData.getId());
                        dynamicObject.set("aux_bdtype",k);
                        dynamicObject.set("aux_content",v);
                    }
                }
            });
        }
    }

    private void fillDetailEntryField(DynamicObject dynamicObject, ReportChangeData reportChangeData, DynamicObject detailEntry) {
        // detail_maindimdataid holds the main row id, and that link is how later saves find this
        // detail row again.
        detailEntry.set("detail_maindimdataid", reportChangeData.getId());
        detailEntry.set("detail_remark", reportChangeData.getRemark());
    }

    private void fillMainEntryField(DynamicObject dynamicObject, ReportChangeData reportChangeData, DynamicObject mainEntry) {
        // The generated id is written back onto the change data so the detail and aux rows can use
        // it.
        if(EmptyUtil.isEmpty(reportChangeData.getId())){
            reportChangeData.setId(DB.genGlobalLongId());
        }
        mainEntry.set("id", reportChangeData.getId());
        mainEntry.set("main_originalreportid", reportChangeData.getOriginalReportId());
        mainEntry.set("main_originalreportdataid", reportChangeData.getOriginalReportDataId());
        mainEntry.set("main_bodysys", dynamicObject.getDynamicObject("bodysys"));
        mainEntry.set("main_planamt", reportChangeData.getPlanAmt());
        mainEntry.set("main_originalplanamt", reportChangeData.getOriginalPlanAmt());
        mainEntry.set("main_lockamt", reportChangeData.getLockAmt());
        mainEntry.set("main_realamt", reportChangeData.getActAmt());
        mainEntry.set("main_currentadjustamt", reportChangeData.getCurrentAdjustAmt());
        mainEntry.set("main_adjustedplanamt", reportChangeData.getAdjustedPlanAmt());
        mainEntry.set("main_origindatarow", reportChangeData.getRow());
        mainEntry.set("main_origindatacol", reportChangeData.getCol());
        mainEntry.set("main_effectflag", reportChangeData.isEffectFlag());
        // The main-table flag is stored as the string "1" or "0". A missing amount unit is stored
        // as an empty string.
        mainEntry.set("main_maintable", reportChangeData.isMainTable() ? "1" : "0");
        mainEntry.set("main_amountunit", Objects.isNull(reportChangeData.getAmountUnit())? "":reportChangeData.getAmountUnit().getNumber());
        mainEntry.set("main_reportperiod", reportChangeData.getReportPeriodId());
    }

    private DynamicObject getChangeRecord(Long id) {
        DynamicObject changeReportDynamicObject;
        // The record is loaded only after an existence check. An unknown id yields a new, unsaved
        // object.
        boolean exists = TmcDataServiceHelper.exists(id, "fpm_reportplan_adjust");
        if (exists) {
            changeReportDynamicObject = TmcDataServiceHelper.loadSingle(id, "fpm_reportplan_adjust");
        } else {
            changeReportDynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_reportplan_adjust");
        }
        return changeReportDynamicObject;
    }

    /**
     * Rows whose property value is not in the set are removed in place.
     */
    private void removeEntryDataIfNotInReportDataList(DynamicObjectCollection entry, String reportDataIdProp, Set<Long> reportDataIdSet) {
        entry.removeIf(dy -> {
            Long reportDataId = dy.getLong(reportDataIdProp);
            return !reportDataIdSet.contains(reportDataId);
        });
    }

    private void fillCustomDimVal(DynamicObject mainEntry, Object value, TemplateDim templateDim, Long systemId) {
        // A missing system id is a business error, because the custom property can't be resolved
        // without it.
        if (EmptyUtil.isEmpty(systemId)) {
            throw new KDBizException(ResManager.loadKDString("填充自定义维度时缺少体系ID", "PlanChangeReportDynamicCollectionConverter_0", "tmc-fpm-business", new Object[0]));
        }
        ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        // The sequence map is loaded on every call, once per custom dimension value.
        Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(systemId);
        Integer storeSeq = customDimSeqMap.get(templateDim.getDimensionId());
        // The dimension id gives a storage sequence, and the static map turns that sequence into
        // the main-row property that receives the value.
        String storeProperty = CustomDimSeqServiceImpl.seq2AdjustReportCustomPropertyMap.get(storeSeq);
        mainEntry.set(storeProperty, value);
    }

}

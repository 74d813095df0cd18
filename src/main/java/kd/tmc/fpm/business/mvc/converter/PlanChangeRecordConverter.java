/*
 * Turns a DynamicObjectData wrapping a plan-change bill into a PlanChangeRecord. convert copies
 * the head fields and accepts reference fields either as loaded DynamicObjects or as raw ids. When
 * the wrapper asks for entries, convert fills change reports from the main detail DataSet and
 * adjustment amounts from a second DataSet; both come from ReportChangeConvertParam and are closed
 * after being read. Each detail row goes through the ReportChangeData/ReportRowData converter from
 * ConverterFactory and gets its auxiliary dimension values. The row is then attached to the
 * PlanChangeReport whose report id equals the row's original report id. With
 * needDimIfValueIsNotEmpty set, dimension ids are loaded by type and the main-table template is
 * set to SUMMARY use for the row pass, then to PLANING afterwards.
 */
package kd.tmc.fpm.business.mvc.converter;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.report.AdjustAmtInfo;
import kd.tmc.fpm.business.domain.model.report.DynamicObjectData;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReportAuxEntry;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeConvertParam;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportRowData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.converter.control.factory.ConverterFactory;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DataSetUtil;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

/**
 * 报表调整数据转换器
 */
public class PlanChangeRecordConverter implements IConverter<PlanChangeRecord, DynamicObjectData> {
    /**
     * 当值不为空的维度为明细时，是否需要统计该维度到模板中
     */
    private boolean needDimIfValueIsNotEmpty = false;

    /**
     * Leaves needDimIfValueIsNotEmpty at false, so no dimension map is loaded and the template use
     * is not switched.
     */
    public PlanChangeRecordConverter() {
    }

    public PlanChangeRecordConverter(Boolean needDimIfValueIsNotEmpty) {
        // A null argument is treated as false; the null check comes first, so unboxing never sees
        // null.
        this.needDimIfValueIsNotEmpty = needDimIfValueIsNotEmpty != null && needDimIfValueIsNotEmpty;
    }

    /**
     * PlanChangeRecord
     * 报表调整数据转换
     */

    @Override
    public PlanChangeRecord convert(DynamicObjectData dynamicObjectData) {
        // Try-with-resources closes the trace span on both normal return and exception.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(PlanChangeRecordConverter.class.getSimpleName())) {
            span.addTag("base information tag.");
            PlanChangeRecord planChangeRecord = new PlanChangeRecord();
            DynamicObject dynamicObject = dynamicObjectData.getDynamicObject();
            // 获取基本属性
            planChangeRecord.setId(dynamicObject.getLong("id"));
            planChangeRecord.setNumber(dynamicObject.getString("billno"));
            planChangeRecord.setCreatorId(dynamicObject.getString("creator"));
            // 单据状态
            planChangeRecord.setStatus(ITypeEnum.getByNumber(dynamicObject.getString("billstatus"), BillStatus.class));
            // 系统
            Object bodySysObj = dynamicObject.get("bodysys");
            // The field may hold either a loaded reference object or its raw id. The primary key,
            // or the raw value, is cast to Long, so any other type throws ClassCastException. A
            // null raw value sets a null id.
            if (bodySysObj instanceof DynamicObject) {
                planChangeRecord.setSystemId((Long) dynamicObject.getDynamicObject("bodysys").getPkValue());
            } else {
                planChangeRecord.setSystemId((Long) bodySysObj);
            }
            // 组织
            Object orgObj = dynamicObject.get("reportorg");
            if (orgObj instanceof DynamicObject) {
                planChangeRecord.setReportOrg((Long) dynamicObject.getDynamicObject("reportorg").getPkValue());
            } else {
                planChangeRecord.setReportOrg((Long) orgObj);
            }
            // 报表类型
            Object reportTypeObj = dynamicObject.get("reporttype");
            if (reportTypeObj instanceof DynamicObject) {
                planChangeRecord.setReportType((Long) dynamicObject.getDynamicObject("reporttype").getPkValue());
            } else {
                planChangeRecord.setReportType((Long) reportTypeObj);
            }
            // 期间
            Object periodObj = dynamicObject.get("reportperiod");
            if (periodObj instanceof DynamicObject) {
                planChangeRecord.setReportPeriod((Long) dynamicObject.getDynamicObject("reportperiod").getPkValue());
            } else {
                planChangeRecord.setReportPeriod((Long) periodObj);
            }
            // The value is a comma-separated id list. For example, "101,102" gives [101, 102], and
            // an empty string gives an immutable empty list. "1,,2" throws NumberFormatException
            // on the empty middle part, while a trailing comma is harmless because split drops
            // trailing empty strings.
            String reportIds = dynamicObject.getString("originalreportids");
            List<Long> originalReportIdList;
            if (StringUtils.isEmpty(reportIds)) {
                originalReportIdList = Collections.emptyList();
            } else {
                originalReportIdList = Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
            }
            planChangeRecord.setOriginalReportIdList(originalReportIdList);
            planChangeRecord.setAdjustType(ITypeEnum.getByNumber(dynamicObject.getString("adjusttype"), AdjustType.class));

            planChangeRecord.setApplyDate(dynamicObject.getDate("applydate"));
            planChangeRecord.setMainReportId(dynamicObject.getLong("mainreportid"));
            planChangeRecord.setPageDimensionType1(dynamicObject.getString("pagedimensiontype1"));
            planChangeRecord.setPageDimensionType2(dynamicObject.getString("pagedimensiontype2"));
            // 是否调整后期间展开
            planChangeRecord.setAdjustRollPeriod(dynamicObject.getBoolean("adjustrollperiod"));
            // 需要转换分录时，补充报表数据及调整金额信息
            if (dynamicObjectData.isNeedConvertEntry()) {
                span.addTag("populateReportChangeData");
                // Both populate steps run only when entries are requested; otherwise the change
                // report and adjustment lists are left as the new record holds them.
                populateReportChangeData(planChangeRecord, dynamicObjectData);
                span.addTag("populateReportAdjustAmtInfo");
                populateReportAdjustAmtInfo(planChangeRecord,dynamicObjectData);
            }
            return planChangeRecord;
        }
    }

    /**
     * 补充调整金额信息
     */
    private void populateReportAdjustAmtInfo(PlanChangeRecord planChangeRecord, DynamicObjectData dynamicObjectData) {
        // A fresh list is set before the null check, so the record has a non-null, possibly empty,
        // adjustment list even when no DataSet is supplied.
        planChangeRecord.setAdjustAmtInfoList(new ArrayList<>(128));
        DataSet adjustAmtInfoDataSet = dynamicObjectData.getReportChangeConvertParam().getAdjustAmtInfoDataSet();
        if (Objects.isNull(adjustAmtInfoDataSet)) {
            return;
        }
        // The DataSet is read forward once; rows that ConverterUtils cannot map to an
        // AdjustAmtInfo come back null and are skipped.
        while (adjustAmtInfoDataSet.hasNext()) {
            Row row = adjustAmtInfoDataSet.next();
            AdjustAmtInfo adjustAmtInfo = ConverterUtils.convert(AdjustAmtInfo.class, row);
            if (Objects.isNull(adjustAmtInfo)) {
                continue;
            }
            planChangeRecord.getAdjustAmtInfoList().add(adjustAmtInfo);
        }
        // The DataSet is closed once all rows are read, because it is not reused.
        DataSetUtil.closeDataSet(adjustAmtInfoDataSet);
    }

    /**
     * 补充预算报表数据
     */
    private void populateReportChangeData(PlanChangeRecord planChangeRecord, DynamicObjectData dynamicObjectData) {
        ReportChangeConvertParam reportChangeConvertParam = dynamicObjectData.getReportChangeConvertParam();
        DataSet mainJsonDetailDataSet = reportChangeConvertParam.getMainJsonDetailDataSet();
        // 数据集为空时，直接返回
        if (Objects.isNull(mainJsonDetailDataSet)) {
            // Returning here also skips initChangeReportForRecord, so no PlanChangeReport is
            // created when the detail DataSet is absent.
            return;
        }
        List<Report> reports = reportChangeConvertParam.getReports();
        // 初始化暂存所有预算报表
        initChangeReportForRecord(planChangeRecord, reports);
        // This map is keyed by Long and passed unchanged into every ReportRowData.
        Map<Long, List<Dimension>> detailDimensionMap = reportChangeConvertParam.getDetailDimensionMap();

        // 组装模板集合
        Map<Long, ReportTemplate> reportTemplateMap = reports.stream().collect(Collectors
                .toMap(report -> report.getId(), report -> report.getTemplate(), (a, b) -> a));

        // 补充数据
        Map<Long, PlanChangeReport> planChangeReportMap = planChangeRecord.getChangeReportList()
                .stream().collect(Collectors.toMap(PlanChangeReport::getReportId, Function.identity(), (a, b) -> a));
        // 加载报表数据对应的辅助维度值
        DynamicObjectCollection auxCollection = dynamicObjectData.getAuxEntry();
        // Both maps above keep the first entry on a duplicate report id. This map is keyed by
        // report data id, and each value maps an auxiliary base data type id to its content. For
        // example, aux rows (data 5, type 11, "a") and (5, 12, "b") give {5: {11: "a", 12: "b"}}.
        // A repeated type for the same data id keeps the later content.
        Map<Long, Map<Long,String>> reportDataAuxMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(auxCollection)) {
            for (DynamicObject auxDO : auxCollection) {
                long reportDataId = auxDO.getLong("aux_reportdataid");
                if(reportDataAuxMap.containsKey(reportDataId)){
                    reportDataAuxMap.get(reportDataId).put(auxDO.getLong("aux_bdtype.id"),auxDO.getString("aux_content"));
                } else {
                    Map<Long,String> auxValMap = new HashMap<>();
                    auxValMap.put(auxDO.getLong("aux_bdtype.id"),auxDO.getString("aux_content"));
                    reportDataAuxMap.put(reportDataId, auxValMap);
                }
            }
        }
        // 如果辅助维度信息未取到，去预算调整单里面的辅助维度字段上查询
        if (reportDataAuxMap.isEmpty()) {
            // The fallback runs only when the aux entry produced nothing at all, so the two
            // sources are never mixed.
            List<PlanChangeReportAuxEntry> reportAuxEntry = dynamicObjectData.getReportAuxEntry();
            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(reportAuxEntry)) {
                for (PlanChangeReportAuxEntry auxDO : reportAuxEntry) {
                    Map<Long,String> auxMap = reportDataAuxMap.get(auxDO.getReportDataId());
                    // A missing map for the data id, or an empty one, leads to a new map for that
                    // id; otherwise the content is added to the existing map.
                    if (!EmptyUtil.isEmpty(auxMap)) {
                        auxMap.put(auxDO.getAuxiliaryField().getId(),auxDO.getContent());
                    } else {
                        Map<Long,String> auxValMap = new HashMap<>();
                        auxValMap.put(auxDO.getAuxiliaryField().getId(),auxDO.getContent());
                        reportDataAuxMap.put(auxDO.getReportDataId(), auxValMap);
                    }
                }
            }
        }

        // A single converter instance is reused for every detail row.
        IConverter<ReportChangeData, ReportRowData> converter = ConverterFactory.getIConverter(ReportChangeData.class, ReportRowData.class);

        // 获取自定义维度元数据
        Map<Integer, Long> seqCustomDimMap = loadSeqCustomDimMap(planChangeRecord.getSystemId());
        // 获取所有主数据维度及明细维度
        Map<String, List<Long>> dimType2DimIdMap = Maps.newHashMapWithExpectedSize(0);
        // Without the flag the map stays empty rather than null, so ReportRowData always receives
        // a map.
        if (needDimIfValueIsNotEmpty) {
            // Keys are dimension base data codes or detail dimension types, and values are the
            // matching dimension ids of this body system.
            dimType2DimIdMap = loadDimType2DimIdMap(planChangeRecord.getSystemId());
            // 变化前临时用全维度处理
            setMainReportTemplateFullDim(planChangeRecord);
        }
        // 补充数据
        while (mainJsonDetailDataSet.hasNext()) {
            // Every row carries the template, detail dimension, custom dimension sequence and
            // dimension type maps, which ReportRowData uses to interpret the row.
            Row row = mainJsonDetailDataSet.next();
            ReportRowData rowData = new ReportRowData(row, reportTemplateMap, detailDimensionMap
                    , seqCustomDimMap, dimType2DimIdMap);
            ReportChangeData changeData = converter.convert(rowData);

            // 补充辅助维度字段值
            if (reportDataAuxMap.containsKey(changeData.getId())) {
                // Rows without an aux entry keep whatever auxiliary map the converter gave them.
                changeData.setAuxiliaryValMap(reportDataAuxMap.get(changeData.getId()));
            } 

            Long originalReportId = changeData.getOriginalReportId();
            PlanChangeReport changeReport = planChangeReportMap.get(originalReportId);
            // A row whose original report id matches none of the supplied reports is converted but
            // dropped.
            if (Objects.isNull(changeReport)) {
                continue;
            }
            changeReport.getReportDataList().add(changeData);
        }

        if (needDimIfValueIsNotEmpty) {
            // This pairs with setMainReportTemplateFullDim above, so the main template's use is
            // switched back to PLANING after every row is handled.
            setMainReportTemplateNonFullDim(planChangeRecord);
        }
        // The detail DataSet is closed only after the whole row pass has run.
        DataSetUtil.closeDataSet(mainJsonDetailDataSet);
    }

    /**
     * One PlanChangeReport is appended per Report, in list order, to whatever the record's list
     * already holds.
     */
    private void initChangeReportForRecord(PlanChangeRecord planChangeRecord, List<Report> reports) {
        reports.stream().forEach(report -> planChangeRecord.getChangeReportList().add(getNewPlanChangeReport(report, planChangeRecord)));
    }


    //组装暂存PlanChangeReport对象
    private PlanChangeReport getNewPlanChangeReport(Report report, PlanChangeRecord planChangeRecord) {
        // Only header information is set here; report data rows are added later by
        // populateReportChangeData.
        PlanChangeReport planChangeReport = new PlanChangeReport();
        planChangeReport.setTemplate(report.getTemplate());
        // The record's bill status is copied onto each report, so every report of one record
        // shares the same status.
        planChangeReport.setRecordBillStatus(planChangeRecord.getStatus());
        planChangeReport.setReportId(report.getId());
        planChangeReport.setReportPeriodType(report.getReportPeriodType());
        // The period id comes from the record, not from the report, so all change reports of one
        // record share the record's period.
        planChangeReport.setReportPeriodId(planChangeRecord.getReportPeriod());
        // A null period member list is replaced by an empty list, so callers can iterate without a
        // null check.
        planChangeReport.setPeriodMemberList(Objects.isNull(report.getPeriodMemberList()) ? new ArrayList<>(0) : report.getPeriodMemberList());
        return planChangeReport;
    }

    /**
     * 返回一个Map，key为维度类型（主数据维度：对应的基础数据编码，明细维度：明细维度类型），value为维度id列表
     */
    private Map<String, List<Long>> loadDimType2DimIdMap(Long systemId) {
        // 加载维度实体
        DynamicObjectCollection dimColl = QueryServiceHelper
                .query("fpm_dimension", String.join(",", "id", "basedata", "number")
                        , new QFilter[]{new QFilter("bodysystem", "=", systemId)});
        // Detail dimension types share this map with base data codes. If a detail type string
        // equals a base data code, both groups of ids end up in one list. For example, two
        // dimensions with base data "X" give {"X": [id1, id2]}.
        Map<String, List<Long>> dimMap = Maps.newHashMapWithExpectedSize(8);
        for (DynamicObject dimDy : dimColl) {
            String dimType = dimDy.getString("basedata");
            List<Long> dimIds = dimMap.computeIfAbsent(dimType, val -> new ArrayList<>(1));
            dimIds.add(dimDy.getLong("id"));
        }
        // 加载明细维度
        DynamicObjectCollection detailPlanColl = QueryServiceHelper
                .query("fpm_detailplanfields"
                        , String.join(",", "id", "detaildimtype")
                        , new QFilter[]{new QFilter("bodysys", "=", systemId)});
        for (DynamicObject detailPlanDy : detailPlanColl) {
            String detailDimType = detailPlanDy.getString("detaildimtype");
            // Each key's list is created on first use and grows with every matching detail plan
            // field of the body system.
            List<Long> dimIds = dimMap.computeIfAbsent(detailDimType, val -> new ArrayList<>(1));
            dimIds.add(detailPlanDy.getLong("id"));
        }
        return dimMap;
    }


    /**
     * 获取自定义维度信息
     *
     * @return key：自定义维度顺序，value：维度id
     */
    private Map<Integer, Long> loadSeqCustomDimMap(Long systemId) {
        // The sequence-to-dimension lookup is delegated to the business service for the given body
        // system.
        ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        return iCustomDimSeqService.loadSeqCustomDimMap(systemId);
    }

    /**
     * 变化前使用主表报表模板全维度进行处理
     */
    private void setMainReportTemplateFullDim(PlanChangeRecord planChangeRecord) {
        // findAny picks one main-table report if several exist; if none exists, nothing changes.
        Optional<PlanChangeReport> planChangeMainReportOpt = planChangeRecord.getChangeReportList().stream()
                .filter(report -> report.getTemplate().isMainTable()).findAny();
        planChangeMainReportOpt
                .ifPresent(planChangeReport -> planChangeReport.getTemplate().setTemplateUse(TemplateUseType.SUMMARY));
    }

    /**
     * 变化后使用主表报表模板策划类型进行处理
     */
    private void setMainReportTemplateNonFullDim(PlanChangeRecord planChangeRecord) {
        // This uses the same selection as setMainReportTemplateFullDim, so the same single
        // main-table template is switched, here to PLANING use.
        Optional<PlanChangeReport> planChangeMainReportOpt = planChangeRecord.getChangeReportList().stream()
                .filter(report -> report.getTemplate().isMainTable()).findAny();
        planChangeMainReportOpt
                .ifPresent(planChangeReport -> planChangeReport.getTemplate().setTemplateUse(TemplateUseType.PLANING));
    }
}

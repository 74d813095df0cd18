/*
 * Reads fund-plan report data in two ways: from the `fpm_report` entries through ORM data sets,
 * and from the multidimensional cube through `ShrekQueryServiceHelper`. On the entry path, a
 * `ReportDataQueryObject` becomes a list of `QFilter`s. The main entry rows are queried first and
 * mapped to their template and detail dimensions. Auxiliary entries are then left-joined and
 * detail entries inner-joined, and `convert` turns the joined rows into one
 * `ReportDataQueryResult` per main entry, with source document ids attached afterwards.
 * Multi-system queries split the dimensions by system and run one entry query per system. The cube
 * path builds `ShrekDimension` filters and merges the returned metric rows by dimension members
 * and report period. The static mapping maps are shared read tables, and `convert` publishes
 * custom-dimension ids through `CustomDimThreadLocalHelper` and clears them before returning.
 */
package kd.tmc.fpm.business.dataproc.query;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.RelationDimensionShrekDimMap;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.CustomDimThreadLocalHelper;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.converter.ReportPoConverter;
import kd.tmc.fpm.business.mvc.converter.ShrekModelConverter;
import kd.tmc.fpm.business.mvc.repository.IDetailPlanFieldsRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DetailPlanFieldsRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DataSetUtil;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.DimensionMappingHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.olap.model.ShrekDimension;
import kd.tmc.fpm.olap.model.ShrekMember;
import kd.tmc.fpm.olap.model.ShrekReportData;
import kd.tmc.fpm.olap.service.helper.ShrekQueryServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * 报表分录查询接口实现
 */
public class ReportDataQueryService implements IReportDataQueryService {

    /**
     * Detail dimensions grouped by system id are loaded through this repository in
     * `queryReportData`; the API path in `getMainDataIds` creates its own instance instead.
     */
    private IDetailPlanFieldsRepository detailPlanFieldsRepository = new DetailPlanFieldsRepository();

    /**
     * Maps a dimension type number to the main-entry property path used in filters. It is filled
     * once in the static block and is a plain mutable `HashMap`.
     */
    public static final Map<String, String> MAINDIM_ENTRY_MAPPING_MAP = new HashMap<>();

    /**
     * Maps a detail dimension type number to its fixed `detailentry` property path.
     */
    public static final Map<String, String> DETAILDIM_ENTRY_MAPPING_MAP = new HashMap<>();

    /**
     * Union of the two maps above, used as the lookup table for non-custom main-dimension filters.
     */
    public static final Map<String, String> TYPE_MAPPING_MAP = new HashMap<>();

    /**
     * Assigned at the end of the static block, after all three maps are filled.
     */
    private static Log logger;

    static {
        // The CUSTOM entry below holds three comma-joined paths rather than one. The filter
        // builders never look it up, because CUSTOM dimensions are filtered through
        // `handleCustomDimQFilter` by their sequence number.
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.ORG.getNumber(), String.join(".", "maindimentry", "orgmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.CURRENCY.getNumber(), String.join(".", "maindimentry", "currencymem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.PERIOD.getNumber(), String.join(".", "maindimentry", "periodmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.SUBJECTS.getNumber(), String.join(".", "maindimentry", "subjectmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.COMPANY.getNumber(), String.join(".", "maindimentry", "companymem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.SETTLEMENT_TYPE.getNumber(), String.join(".", "maindimentry", "settletypemem"));
        // 自定义维度
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.CUSTOM.getNumber(), 
        		String.join(",", new String[] {
        			    String.join(".", "maindimentry", "extmem1"),
                        String.join(".", "maindimentry", "extmem2"),
                        String.join(".", "maindimentry", "extmem3")
						})
        );
        
        // Fixed detail mappings, independent of system. System-specific detail mappings come from
        // `DimensionMappingHelper.getReportPlanDetailMappingWithEntry` instead.
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), String.join(".", "detailentry", "opusertype"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.COUNTERPARTY_NAME.getNumber(), String.join(".", "detailentry", "opusername"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.BANK_CATE.getNumber(), String.join(".", "detailentry", "bankcate"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.CONTRACT_NO.getNumber(), String.join(".", "detailentry", "contractno"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.CONTRACT_NAME.getNumber(), String.join(".", "detailentry", "contractname"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.PLAN_DATE.getNumber(), String.join(".", "detailentry", "plandate"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.BANK_ACCOUNT.getNumber(), String.join(".", "detailentry", "bankaccount"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.BUSINESS_PARTNER.getNumber(), String.join(".", "detailentry", "businesspartner"));

        // Detail entries are copied in after main entries, so if a type number existed in both
        // maps, the detail path would win.
        TYPE_MAPPING_MAP.putAll(MAINDIM_ENTRY_MAPPING_MAP);
        TYPE_MAPPING_MAP.putAll(DETAILDIM_ENTRY_MAPPING_MAP);

        logger = LogFactory.getLog(ReportDataQueryService.class);
    }

    /**
     * Builds all filters in one list and applies them both to a light header query and to the
     * main-entry data set. `dimList` and `dimValList` are parallel lists: values at index i
     * constrain dimension i. The result has one entry per main entry id. Detail rows are joined
     * unless the call comes from openApi without `queryDetail`.
     */
    @Override
    public List<ReportDataQueryResult> queryReportData(ReportDataQueryObject queryObject) {
        List<Dimension> dimList = queryObject.getDimIdList();
        List<List<Object>> dimValList = queryObject.getDimValList();

        List<QFilter> qFilterList = new ArrayList<>(10);

        // Dimension filters are only added when both lists are non-empty. When one of them is
        // empty, the query is constrained only by the scalar fields below.
        if (!CollectionUtils.isEmpty(dimList) && (!CollectionUtils.isEmpty(dimValList))) {
            // Sequence numbers for CUSTOM dimensions are loaded once here and read by
            // `handleCustomDimQFilter` for each custom dimension in the loop.
            Map<Long, Integer> customDimSeqMap = getCustomDimSeqMap(dimList);
            
            // Detail property mappings are fetched once per distinct system instead of once per
            // dimension. For example, five detail dimensions spread over two systems cause two
            // lookups.
            Set<Long> systemIdSet = dimList.stream().map(Dimension::getSystemId).collect(Collectors.toSet());
            Map<Long, Map<String, String>> systemIdDetailMappingMap = new HashMap<>(systemIdSet.size());
            systemIdSet.forEach(systemId -> systemIdDetailMappingMap.put(systemId,
                    DimensionMappingHelper.getReportPlanDetailMappingWithEntry(systemId)));

            for (int i = 0; i < dimList.size(); i++) {
                Dimension templateDim = dimList.get(i);
                DimensionType dimType = templateDim.getDimType();
                // Non-detail, non-custom dimensions use the static table. CUSTOM dimensions fall
                // through to `handleCustomDimQFilter`, which ignores all other types. Detail
                // dimensions use the mapping of their own system.
                if (DimensionType.DETAILDIM != dimType) {
                	if (DimensionType.CUSTOM != dimType) {
	                    // A type with no mapping yields a null `propName`, and that dimension then
	                    // adds no filter at all.
	                    String propName = TYPE_MAPPING_MAP.get(dimType.getNumber());
	                    if (EmptyUtil.isNoEmpty(propName)) {
	                        qFilterList.add(new QFilter(propName, "in", dimValList.get(i)));
	                    }
                	}
                	
                	// 自定义维度过滤
                	handleCustomDimQFilter(templateDim.getId(), dimValList.get(i), qFilterList, dimType, customDimSeqMap);
                } else {
                	// 明细维度
                    DetailDimType detailDimType = templateDim.getDetailDimType();
                    Long systemId = templateDim.getSystemId();
                    Map<String, String> reportPlanDetailMappingWithEntry = systemIdDetailMappingMap.get(systemId);
                    // The detail filter is added on the raw values from `dimValList`. The API path
                    // converts them first with `transferDetailFieldDBValList`.
                    String propName = reportPlanDetailMappingWithEntry.get(detailDimType.getNumber());
                    if (EmptyUtil.isNoEmpty(propName)) {
                        qFilterList.add(new QFilter(propName, "in", dimValList.get(i)));
                    }
                }
            }
        }

        // The single id and the id list may both be set; every `QFilter` in the list is applied
        // together, so both conditions must hold.
        Long id = queryObject.getId();
        if (null != id) {
            qFilterList.add(new QFilter(String.join(".", "maindimentry", "id"), "=", id));
        }

        List<Long> idList = queryObject.getIdList();
        if (EmptyUtil.isNoEmpty(idList)) {
            qFilterList.add(new QFilter(String.join(".", "maindimentry", "id"), "in", idList));
        }

        List<Long> reportIdS = queryObject.getReportIdS();
        if (!CollectionUtils.isEmpty(reportIdS)) {
            // Plain `id` here is the report header id, not a main entry id.
            qFilterList.add(new QFilter("id", "in", reportIdS));
        }

        List<Integer> versionList = queryObject.getVersionList();
        if (!CollectionUtils.isEmpty(versionList)) {
            qFilterList.add(new QFilter(String.join(".", "maindimentry", "version"), "in", versionList));
        }

        Long templateId = queryObject.getTemplateId();
        if (templateId != null) {
            // `templateId` filters on `templatebak`, while `orgTemplateId` below filters on
            // `template`.
            qFilterList.add(new QFilter("templatebak.id", "=", templateId));
        }

        Long orgTemplateId = queryObject.getOrgTemplateId();
        if (orgTemplateId != null) {
            qFilterList.add(new QFilter("template.id", "=", orgTemplateId));
        }

        ReportPlanType reportPlanType = queryObject.getReportPlanType();
        if (!EmptyUtil.isEmpty(reportPlanType)) {
            qFilterList.add(new QFilter("reportplantype", "=", reportPlanType.getNumber()));
        }

        Long reportOrgId = queryObject.getReportOrgId();
        if (reportOrgId != null) {
            qFilterList.add(new QFilter("reportorg.id", "=", reportOrgId));
        }

        List<Long> reportOrgIds = queryObject.getReportOrgIds();
        if (!CollectionUtils.isEmpty(reportOrgIds)) {
            qFilterList.add(new QFilter("reportorg.id", "in", reportOrgIds));
        }

        Long reportPeriodId = queryObject.getReportPeriodId();
        if (reportPeriodId != null) {
            qFilterList.add(new QFilter("reportperiod.id", "=", reportPeriodId));
        }

        List<Long> reportPeriodIds = queryObject.getReportPeriodIds();
        if (!CollectionUtils.isEmpty(reportPeriodIds)) {
            qFilterList.add(new QFilter("reportperiod.id", "in", reportPeriodIds));
        }

        Boolean effectFlag = queryObject.getEffectFlag();
        if (effectFlag != null) {
            // The effect flag is stored as the text "1" or "0", so the Boolean is converted before
            // comparing.
            qFilterList.add(new QFilter(String.join(".", "maindimentry", "effectflag"), "=",
                    effectFlag ? "1" : "0"));
        }

        ReportStatus reportStatus = queryObject.getReportStatus();
        if (EmptyUtil.isNoEmpty(reportStatus)) {
            // The single status and the status list below are independent filters; when both are
            // given, a row must satisfy both.
            qFilterList.add(new QFilter("planstatus", "=", reportStatus.getVal()));
        }

        TemplateType templateType = queryObject.getTemplateType();
        if (EmptyUtil.isNoEmpty(templateType)) {
        	qFilterList.add(new QFilter("template.templatetype", "=", templateType.getNumber()));
        }
        
        List<ReportStatus> reportStatusList = queryObject.getReportStatuss();
        if (EmptyUtil.isNoEmpty(reportStatusList)) {
            qFilterList.add(new QFilter("planstatus", "in", reportStatusList.stream().map(ReportStatus::getVal).collect(Collectors.toSet())));
        }

        List<BillState> billStateList = queryObject.getBillStateList();
        if (EmptyUtil.isNoEmpty(billStateList)) {
            qFilterList.add(new QFilter("billstatus", "in", billStateList.stream().map(BillState::getNumber).collect(Collectors.toSet())));
        }

        Boolean mainTable = queryObject.getMainTable();
        if (mainTable != null) {
            qFilterList.add(new QFilter(String.join(".", "maindimentry", "maintable"), "=",
                    mainTable ? "1" : "0"));
        }

        // The light query only resolves each report's template and body system. Because the
        // filters reach into `maindimentry`, a report can come back once per matching entry row,
        // so both maps keep the first value on duplicate keys.
        DynamicObjectCollection simpleInfoArr = QueryServiceHelper
                .query("fpm_report", String.join(",", "id", "template.id", "bodysys.id"), qFilterList.toArray(new QFilter[]{}));

        Map<Long, Long> reportIdAndTemplateMap = simpleInfoArr.stream().collect(Collectors.toMap(item -> item.getLong("id"),
                item -> item.getLong("template.id"), (item1, item2) -> item1));
        Map<Long, Long> reportIdAndBodySysMap = simpleInfoArr.stream().collect(Collectors.toMap(item -> item.getLong("id"),
                item -> item.getLong("bodysys.id"), (item1, item2) -> item1));

        // `toMap` has no merge function here, so it relies on `loadTemplate` returning each
        // template id once.
        List<ReportTemplate> reportTemplates = new TemplateRepository().loadTemplate(new ArrayList<>(reportIdAndTemplateMap.values()));
        Map<Long, ReportTemplate> templateMap = reportTemplates.stream().collect(Collectors.toMap(ReportTemplate::getId, d -> d));
        // Detail dimensions are keyed by system id. Further down they are looked up by each
        // entry's `maindimentry.system` value.
        Map<Long, List<Dimension>> planDetailMap = detailPlanFieldsRepository.getDetailDimensionGroupBySystemId(new HashSet<>(reportIdAndBodySysMap.values()));

        // Property sets are looked up per entry name. The main set is extended in place with the
        // key columns that the joins and `convert` read.
        Map<String, Set<String>> entryPropMap = FpmHelper.getEntryPropertyS("fpm_report", Arrays.asList("maindimentry",
                "auxentry", "detailentry", "sourceidentry"));

        Set<String> entryPropertySet = entryPropMap.get("maindimentry");
        String idProp = "maindimentry.id";
        String mainEntryBodySysProp = String.join(".", new String[]{"maindimentry", "system"});
        entryPropertySet.add(idProp);
        entryPropertySet.add("id");
        entryPropertySet.add("planstatus");
        entryPropertySet.add("maindimentry.sourceid_tag");

        DataSet mainEntryDataSet;
        // An `idTopSize` of zero or less means no row limit; a positive value caps the main-entry
        // rows.
        if (queryObject.getIdTopSize() <= 0) {
            mainEntryDataSet = QueryServiceHelper.queryDataSet("report.queryMainData",
                    "fpm_report", String.join(",", entryPropertySet), qFilterList.toArray(new QFilter[0]), "");
        } else {
            mainEntryDataSet = QueryServiceHelper.queryDataSet("report.queryMainData",
                    "fpm_report", String.join(",", entryPropertySet), qFilterList.toArray(new QFilter[0]), "", queryObject.getIdTopSize());
        }
        // The copy is read to build the lookup maps, so the original data set stays available for
        // the join below.
        DataSet copyData = mainEntryDataSet.copy();

        Map<Long, ReportTemplate> entryIdAndTemplateMap = new HashMap<>(16);
        Map<Long, List<Dimension>> entryIdAndDetailPlanMap = new HashMap<>(16);
        DataSet mainEntryIdDS = copyData.select(new String[]{idProp, "id", mainEntryBodySysProp});
        while (mainEntryIdDS.hasNext()) {
            Row next = mainEntryIdDS.next();
            Long reportId = next.getLong("id");
            Long currTemplateId = reportIdAndTemplateMap.get(reportId);
            // Main entry id → report id → template id → template. Every later step looks templates
            // up by main entry id.
            entryIdAndTemplateMap.put(next.getLong(idProp), templateMap.get(currTemplateId));
            entryIdAndDetailPlanMap.put(next.getLong(idProp), planDetailMap.get(next.getLong(mainEntryBodySysProp)));
        }

        Set<String> auxEntryPropertySet = entryPropMap.get("auxentry");
        String mainDataEntryId = String.join(".", "auxentry", "aux_reportdataid");
        // Auxiliary rows are fetched only for the main entries found above, using
        // `aux_reportdataid` as the link.
        DataSet auxEntryDataSet = QueryServiceHelper.queryDataSet("report.queryAuxData", "fpm_report",
                String.join(",", auxEntryPropertySet), new QFilter[]{new QFilter(mainDataEntryId, "in", entryIdAndTemplateMap.keySet())}, "");
        List<Object> allFileds = new ArrayList<>(entryPropertySet);
        allFileds.addAll(auxEntryPropertySet);
        // With a left join, main entries that have no auxiliary rows are kept. An entry with three
        // aux rows yields three joined rows, which `convert` folds into one result.
        DataSet resultDataSet = mainEntryDataSet.leftJoin(auxEntryDataSet).on(idProp, mainDataEntryId).select(allFileds.toArray(new String[0])).finish();
        DataSet reportDataDataSet = resultDataSet;

        // The detail join is skipped only for an openApi request that did not ask for details.
        if (!"openApi".equals(queryObject.getResource()) || queryObject.isQueryDetail()) {
            Set<String> detailEntryPropertySet = entryPropMap.get("detailentry");
            String mainEntryId = String.join(".", new String[]{"detailentry", "maindimdataid"});
            DataSet detailEntryDataSet = QueryServiceHelper.queryDataSet("report.queryDetailData", "fpm_report",
                    String.join(",", detailEntryPropertySet), new QFilter[]{new QFilter(mainEntryId, "in", entryIdAndTemplateMap.keySet())}, "");

            // A `HashSet` is used so that property names shared by several entries are selected
            // once.
            Set<Object> allFiledList = new HashSet<>(entryPropertySet);
            allFiledList.addAll(auxEntryPropertySet);
            allFiledList.addAll(detailEntryPropertySet);
            // `join` is an inner join, so when this branch runs, main entries without any detail
            // row are absent from the result.
            reportDataDataSet = resultDataSet.join(detailEntryDataSet).on(idProp, mainEntryId).select(allFiledList.toArray(new String[0])).finish();
        }

        // Source ids are filled per main entry id after conversion, because the results carry the
        // main entry id as their id.
        List<ReportDataQueryResult> convertResult = convert(reportDataDataSet, entryIdAndTemplateMap, entryIdAndDetailPlanMap, queryObject);
        fillIntoSourceIdEntry(entryIdAndTemplateMap.keySet(), convertResult, entryPropMap.get("sourceidentry"));
        DataSetUtil.closeDataSet(reportDataDataSet);
        return convertResult;
    }

    /**
     * 供OpenAPI使用，来源为 openApi 时仅在 queryDetail = true 时才查询明细分录
     *
     * @param queryObject 查询参数
     * @return 结果
     */
    @Override
    public List<ReportDataQueryResult> queryReportDataByApi(ReportDataQueryObject queryObject) {
        // The API variant splits filters into main-entry and detail-entry parts and scopes every
        // follow-up query by both report ids and main entry ids. No `sourceidentry` property set
        // is needed, because its own `fillIntoSourceIdEntry` selects fixed columns.
        Map<String, Set<String>> entryPropMap = FpmHelper.getEntryPropertyS("fpm_report", Arrays.asList("maindimentry",
                "auxentry", "detailentry"));

        Set<String> entryPropertySet = entryPropMap.get("maindimentry");
        // `queryMainEntryData` adds key columns to this set in place. The aux and detail helpers
        // later add their columns to the same set, so each join selects everything gathered so
        // far.
        DataSet mainEntryDataSet = queryMainEntryData(queryObject, entryPropertySet);

        Map<Long, ReportTemplate> entryIdAndTemplateMap = new HashMap<>(16);
        Map<Long, List<Dimension>> entryIdAndDetailPlanMap = new HashMap<>(16);
        Set<Long> reportIds = new HashSet<>(10);
        // Fills the two maps and `reportIds` as output arguments and returns the distinct main
        // entry ids.
        Set<Long> mainDataIds = getMainDataIds(mainEntryDataSet, entryIdAndTemplateMap, entryIdAndDetailPlanMap, reportIds);
        DataSet resultDataSet = queryAuxEntryData(entryPropMap, entryPropertySet, mainEntryDataSet, reportIds, mainDataIds);

        DataSet reportDataDataSet = resultDataSet;
        if (!"openApi".equals(queryObject.getResource()) || queryObject.isQueryDetail()) {
            // Detail rows are inner-joined here, with the same openApi rule as in
            // `queryReportData`.
            reportDataDataSet = queryDetailEntryData(entryPropMap, entryPropertySet, reportIds, mainDataIds, resultDataSet);
        }

        List<ReportDataQueryResult> convertResult = convert(reportDataDataSet, entryIdAndTemplateMap, entryIdAndDetailPlanMap, queryObject);
        fillIntoSourceIdEntry(mainDataIds, reportIds, convertResult);

        // The main and aux-joined sets are closed together with the final set once conversion has
        // read all rows.
        DataSetUtil.closeDataSet(reportDataDataSet, mainEntryDataSet, resultDataSet);
        return convertResult;
    }

	/**
	 * Produces the same scalar filters as `queryReportData`, but only main and custom dimensions
	 * go into this list. Detail dimensions are handled separately by `listDetailEntryFilter`.
	 */
	private List<QFilter> listMainEntryFilter(ReportDataQueryObject queryObject) {
		List<Dimension> dimList = queryObject.getDimIdList();
		List<List<Object>> dimValList = queryObject.getDimValList();

		List<QFilter> qFilterList = new ArrayList<>(10);

		if (!EmptyUtil.isEmpty(dimList) && (!EmptyUtil.isEmpty(dimValList))) {
			addMainDimFilter(dimList, dimValList, qFilterList);
		}

		Long id = queryObject.getId();
		if (null != id) {
			qFilterList.add(new QFilter("maindimentry.id", "=", id));
		}

		List<Long> idList = queryObject.getIdList();
		if (EmptyUtil.isNoEmpty(idList)) {
			qFilterList.add(new QFilter("maindimentry.id", "in", idList));
		}

		List<Long> reportIdS = queryObject.getReportIdS();
		if (!EmptyUtil.isEmpty(reportIdS)) {
			qFilterList.add(new QFilter("id", "in", reportIdS));
		}

		List<Integer> versionList = queryObject.getVersionList();
		if (!EmptyUtil.isEmpty(versionList)) {
			qFilterList.add(new QFilter("maindimentry.version", "in", versionList));
		}

		Long templateId = queryObject.getTemplateId();
		if (templateId != null) {
			qFilterList.add(new QFilter("templatebak.id", "=", templateId));
		}

		Long orgTemplateId = queryObject.getOrgTemplateId();
		if (orgTemplateId != null) {
			qFilterList.add(new QFilter("template.id", "=", orgTemplateId));
		}

		ReportPlanType reportPlanType = queryObject.getReportPlanType();
		if (!EmptyUtil.isEmpty(reportPlanType)) {
			qFilterList.add(new QFilter("reportplantype", "=", reportPlanType.getNumber()));
		}

		Long reportOrgId = queryObject.getReportOrgId();
		if (reportOrgId != null) {
			qFilterList.add(new QFilter("reportorg.id", "=", reportOrgId));
		}

		List<Long> reportOrgIds = queryObject.getReportOrgIds();
		if (!EmptyUtil.isEmpty(reportOrgIds)) {
			qFilterList.add(new QFilter("reportorg.id", "in", reportOrgIds));
		}

		Long reportPeriodId = queryObject.getReportPeriodId();
		if (reportPeriodId != null) {
			qFilterList.add(new QFilter("reportperiod.id", "=", reportPeriodId));
		}

		List<Long> reportPeriodIds = queryObject.getReportPeriodIds();
		if (!EmptyUtil.isEmpty(reportPeriodIds)) {
			qFilterList.add(new QFilter("reportperiod.id", "in", reportPeriodIds));
		}

		Boolean effectFlag = queryObject.getEffectFlag();
		if (effectFlag != null) {
			qFilterList.add(
					new QFilter(String.join(".", "maindimentry", "effectflag"), "=", effectFlag ? "1" : "0"));
		}

		ReportStatus reportStatus = queryObject.getReportStatus();
		if (EmptyUtil.isNoEmpty(reportStatus)) {
			qFilterList.add(new QFilter("planstatus", "=", reportStatus.getVal()));
		}

		TemplateType templateType = queryObject.getTemplateType();
		if (EmptyUtil.isNoEmpty(templateType)) {
			qFilterList.add(new QFilter("template.templatetype", "=", templateType.getNumber()));
		}

		List<ReportStatus> reportStatusList = queryObject.getReportStatuss();
		if (EmptyUtil.isNoEmpty(reportStatusList)) {
			qFilterList.add(new QFilter("planstatus", "in",
					reportStatusList.stream().map(ReportStatus::getVal).collect(Collectors.toSet())));
		}

		List<BillState> billStateList = queryObject.getBillStateList();
		if (EmptyUtil.isNoEmpty(billStateList)) {
			qFilterList.add(new QFilter("billstatus", "in",
					billStateList.stream().map(BillState::getNumber).collect(Collectors.toSet())));
		}

		Boolean mainTable = queryObject.getMainTable();
		if (mainTable != null) {
			qFilterList.add(
					new QFilter(String.join(".", "maindimentry", "maintable"), "=", mainTable ? "1" : "0"));
		}
		return qFilterList;
	}

	// 添加主表维度
	private void addMainDimFilter(List<Dimension> dimList, List<List<Object>> dimValList, List<QFilter> qFilterList) {
		// Returns early when either list is empty, so no custom-dimension sequences are loaded in
		// that case.
		if (CollectionUtils.isEmpty(dimList) || CollectionUtils.isEmpty(dimValList)) {
			return;
		}
		// 自定义维度seq
		Map<Long, Integer> customDimSeqMap = getCustomDimSeqMap(dimList);

		// Detail dimensions are skipped here on purpose: their filters apply to `detailentry` and
		// are built by `listDetailEntryFilter`.
		for (int i = 0; i < dimList.size(); i++) {
			Dimension templateDim = dimList.get(i);
			DimensionType dimType = templateDim.getDimType();
			if (DimensionType.DETAILDIM != dimType) {
				if (DimensionType.CUSTOM != dimType) {
					String propName = TYPE_MAPPING_MAP.get(dimType.getNumber());
					if (EmptyUtil.isNoEmpty(propName)) {
						qFilterList.add(new QFilter(propName, "in", dimValList.get(i)));
					}
				}
				handleCustomDimQFilter(templateDim.getId(), dimValList.get(i), qFilterList, dimType, customDimSeqMap);
			}
		}
	}

	// 添加明细维度
	private List<QFilter> listDetailEntryFilter(List<Dimension> dimList, List<List<Object>> dimValList) {
		// The list must stay mutable, because `queryMainEntryData` appends report and entry id
		// filters to it. An empty list tells the caller that no detail filtering is needed.
		List<QFilter> qFilterList = new LinkedList<>();
		if (CollectionUtils.isEmpty(dimList) || CollectionUtils.isEmpty(dimValList)) {
			return qFilterList;
		}
		Set<Long> systemIdSet = dimList.stream().map(Dimension::getSystemId).collect(Collectors.toSet());
		Map<Long, Map<String, String>> systemIdDetailMappingMap = new HashMap<>(systemIdSet.size());
		// Mappings are loaded for every system in `dimList`, even for systems that have no detail
		// dimension.
		systemIdSet.forEach(systemId -> systemIdDetailMappingMap.put(systemId,
				DimensionMappingHelper.getReportPlanDetailMappingWithEntry(systemId)));

		for (int i = 0; i < dimList.size(); i++) {
			Dimension templateDim = dimList.get(i);
			DimensionType dimType = templateDim.getDimType();
			if (DimensionType.DETAILDIM == dimType) {
				DetailDimType detailDimType = templateDim.getDetailDimType();
				Long systemId = templateDim.getSystemId();
				Map<String, String> reportPlanDetailMappingWithEntry = systemIdDetailMappingMap.get(systemId);
				String propName = reportPlanDetailMappingWithEntry.get(detailDimType.getNumber());
				if (EmptyUtil.isNoEmpty(propName)) {
					// Detail values are converted to their stored database form before filtering,
					// unlike in `queryReportData`.
					qFilterList.add(new QFilter(propName, "in",
							DimensionInfoHelper.transferDetailFieldDBValList(templateDim, dimValList.get(i))));
				}
			}
		}
		return qFilterList;
	}

	// 查询辅助分录
	private DataSet queryAuxEntryData(Map<String, Set<String>> entryPropMap, Set<String> entryPropertySet,
			DataSet mainEntryDataSet, Set<Long> reportIds, Set<Long> mainDataIds) {
		Set<String> auxEntryPropertySet = entryPropMap.get("auxentry");
		// Restricting by report id as well as by main entry id keeps the aux query within the
		// reports already found.
		QFilter qFilter = new QFilter("auxentry.aux_reportdataid", "in", mainDataIds).and("id",
				"in", reportIds);
		DataSet auxEntryDataSet = QueryServiceHelper.queryDataSet("report.queryAuxData",
				"fpm_report", String.join(",", auxEntryPropertySet),
				qFilter.toArray(), "");
		try {
			// This mutates the caller's property set, which `queryReportDataByApi` later reuses
			// for the detail join.
			entryPropertySet.addAll(auxEntryPropertySet);
			return mainEntryDataSet.leftJoin(auxEntryDataSet).on("maindimentry.id", "auxentry.aux_reportdataid")
					.select(entryPropertySet.toArray(new String[] {})).finish();
		} finally {
			// The aux source set is closed once `finish()` has built the joined set. The
			// main-entry set passed in stays open and is closed by the caller.
			DataSetUtil.closeDataSet(auxEntryDataSet);
		}
	}

	// 查询报表明细
	private DataSet queryDetailEntryData(Map<String, Set<String>> entryPropMap, Set<String> entryPropertySet,
			Set<Long> reportIds, Set<Long> mainDataIds, DataSet resultDataSet) {
		Set<String> detailEntryPropertySet = entryPropMap.get("detailentry");
		// Detail rows are scoped by main entry id and report id. The inner join below drops main
		// entries that have no detail row.
		QFilter qFilter = new QFilter("detailentry.maindimdataid", "in", mainDataIds).and("id",
				"in", reportIds);
		DataSet detailEntryDataSet = QueryServiceHelper.queryDataSet("report.queryDetailData",
				"fpm_report", String.join(",", detailEntryPropertySet),
				qFilter.toArray(), "");
		try {
			entryPropertySet.addAll(detailEntryPropertySet);
			return resultDataSet.join(detailEntryDataSet).on("maindimentry.id", "detailentry.maindimdataid")
					.select(entryPropertySet.toArray(new String[] {})).finish();
		} finally {
			DataSetUtil.closeDataSet(detailEntryDataSet);
		}
	}

	/*
	 * 包含自定义维度的查询数据
	 */
	private List<ReportDataQueryResult> queryReportDataForAllSystemContainsCustomDim(ReportDataQueryObject queryObject) {
		// `dimensionIndexMap` maps a dimension id to its position in `dimIdList` and `dimValList`.
		// `toMap` without a merge function requires the dimension ids to be distinct.
		List<List<Object>> dimValList = queryObject.getDimValList();
        List<Dimension> dimIdList = queryObject.getDimIdList();
        Map<Long, Integer> dimensionIndexMap = IntStream.range(0, dimIdList.size()).boxed()
                .collect(Collectors.toMap(i -> dimIdList.get(i).getId(), Function.identity()));
		Map<Long, List<Dimension>> systemDimensionMap = dimIdList.stream().collect(Collectors.groupingBy(Dimension::getSystemId));
		// With one system or none, the request is passed through unchanged. Only a multi-system
		// request is split.
		if (systemDimensionMap.size() <= 1) {
			return queryReportData(queryObject);
		}
        List<ReportDataQueryResult> reportDataQueryResults = new ArrayList<>(1024);
		for (Map.Entry<Long, List<Dimension>> entry : systemDimensionMap.entrySet()) {
            List<Dimension> systemDimensionList = entry.getValue();
            List<List<Object>> systemDimValList = new ArrayList<>(systemDimensionList.size());
            // Each value list is copied, so the per-system query object does not share lists with
            // the caller's object.
            systemDimensionList.forEach(dimension -> systemDimValList
                    .add(new ArrayList<>(dimValList.get(dimensionIndexMap.get(dimension.getId())))));
            // The copy keeps all other filters from the original; only the dimension lists are
            // replaced with this system's subset.
            ReportDataQueryObject copy = queryObject.copy(t->{
				t.setDimIdList(systemDimensionList);
				t.setDimValList(systemDimValList);
			});
            List<Long> dimensionIds = systemDimensionList.stream().map(Dimension::getId).collect(Collectors.toList());
            List<ReportDataQueryResult> resultList = queryReportData(copy);
			reportDataQueryResults.addAll(queryReportData(copy));
            // The log records the system, the dimension ids and values, and the number of rows
            // found for that system.
            logger.info("体系：{}，查询维度：{}，{}，查询到的编制数据数量：{}",entry.getKey(),dimensionIds,systemDimValList,resultList.size());
		}
		return reportDataQueryResults;
	}

	/**
	 * Besides the key columns, `template.id` and `bodysys.id` are added because `getMainDataIds`
	 * reads them from the same rows.
	 */
	private DataSet queryMainEntryData(ReportDataQueryObject queryObject, Set<String> mainEntryPropertySet) {
		mainEntryPropertySet.add("maindimentry.id");
		mainEntryPropertySet.add("id");
		mainEntryPropertySet.add("planstatus");
		mainEntryPropertySet.add("maindimentry.sourceid_tag");
		mainEntryPropertySet.add("template.id");
		mainEntryPropertySet.add("bodysys.id");

		List<QFilter> mainEntryFilterList = listMainEntryFilter(queryObject);
		// Detail filters are built first so the branch below can tell whether any detail dimension
		// was given.
		List<QFilter> detailEntryFilterList = listDetailEntryFilter(queryObject.getDimIdList(), queryObject.getDimValList());
		// 查询主分录数据
		DataSet mainEntryDataSet = QueryServiceHelper.queryDataSet("report.queryMainEntryData",
				"fpm_report", String.join(",", mainEntryPropertySet),
				mainEntryFilterList.toArray(new QFilter[] {}), "");

		// 查询明细分录，过滤主分录
		if (CollectionUtils.isEmpty(detailEntryFilterList)) {
			// Without detail filters, the main query result is returned directly, or cut to
			// `idTopSize` rows when a positive limit is set.
			if (queryObject.getIdTopSize() <= 0) {
				return mainEntryDataSet;
			}
			DataSet filterResultDataSet = mainEntryDataSet.top(queryObject.getIdTopSize());
			DataSetUtil.closeDataSet(mainEntryDataSet);
			return filterResultDataSet;
		}

		Set<Long> mainDataIds = new HashSet<>(16);
		Set<Long> reportIds = new HashSet<>(16);
		String idProp = "maindimentry.id";
		// Distinct report and main entry ids are collected from a copy, so the original set can
		// still be joined below.
		try (DataSet mainData = mainEntryDataSet.copy().select(new String[] { "id", idProp }).distinct()) {
			for (Row row : mainData) {
				Long reportId = row.getLong("id");
				mainDataIds.add(row.getLong(idProp));
				reportIds.add(reportId);
			}
		}
		// The detail query is limited to the reports and entries already matched, on top of the
		// detail-dimension filters.
		detailEntryFilterList.add(new QFilter("id", "in", reportIds));
		detailEntryFilterList.add(new QFilter("detailentry.maindimdataid", "in", mainDataIds));

		DataSet mainEntryDataByFilterDetailEntry;
		try (DataSet detailEntryDataSet = QueryServiceHelper.queryDataSet("report.queryDetailEntryData",
				"fpm_report", "detailentry.maindimdataid",
				detailEntryFilterList.toArray(new QFilter[] {}), "")) {
			// The inner join keeps only main entries with at least one matching detail row. An
			// entry matching two detail rows appears twice, since only main columns are selected.
			mainEntryDataByFilterDetailEntry = mainEntryDataSet.join(detailEntryDataSet).on("maindimentry.id", "detailentry.maindimdataid")
					.select(mainEntryPropertySet.toArray(new String[0])).finish();
		}

		if (queryObject.getIdTopSize() <= 0) {
			DataSetUtil.closeDataSet(mainEntryDataSet);
			return mainEntryDataByFilterDetailEntry;
		}

		// The row limit is applied after the detail filtering, so it counts joined rows. The
		// intermediate sets are closed once the limited set exists.
		DataSet filterResultDataSet = mainEntryDataByFilterDetailEntry.top(queryObject.getIdTopSize());
		DataSetUtil.closeDataSet(mainEntryDataSet, mainEntryDataByFilterDetailEntry);
		return filterResultDataSet;
	}

	/*
	 * 整理主分录数据
	 */
	private Set<Long> getMainDataIds(DataSet mainEntryDataSet, Map<Long, ReportTemplate> entryIdAndTemplateMap,
			Map<Long, List<Dimension>> entryIdAndDetailPlanMap, Set<Long> reportIds) {
		// Runs two passes over copies of the main set. The first collects the ids and the
		// report→template and report→body-system maps. The second keys the templates and detail
		// dimensions by main entry id.
		Set<Long> mainDataIds = new HashSet<>(8);
		String idProp = "maindimentry.id";
		Map<Long, Long> reportIdAndTemplateMap = new HashMap<>(8);
		Map<Long, Long> reportIdAndBodySysMap = new HashMap<>(8);
		// 获取报表id和主分录id关系
		DataSet mainData = mainEntryDataSet.copy()
				.select(new String[] { "id", idProp, "template.id", "bodysys.id" }).distinct();
		for (Row row : mainData) {
			Long reportId = row.getLong("id");
			// One report has one template and one body system, so later rows of the same report
			// overwrite with equal values.
			reportIdAndTemplateMap.put(reportId, row.getLong("template.id"));
			reportIdAndBodySysMap.put(reportId, row.getLong("bodysys.id"));
			mainDataIds.add(row.getLong(idProp));
			reportIds.add(reportId);
		}

		// 获取报表模板关系
		List<ReportTemplate> reportTemplates = new TemplateRepository()
				.loadTemplate(new ArrayList<>(reportIdAndTemplateMap.values()));
		// `toMap` without a merge function relies on each template id appearing once in the loaded
		// list.
		Map<Long, ReportTemplate> templateMap = reportTemplates.stream()
				.collect(Collectors.toMap(ReportTemplate::getId, d -> d));
		Map<Long, List<Dimension>> planDetailMap = new DetailPlanFieldsRepository()
				.getDetailDimensionGroupBySystemId(new HashSet<>(reportIdAndBodySysMap.values()));

		// 找到主分录id与模板、明细维度的关系
		DataSet copyData = mainEntryDataSet.copy();
		// 只需要reportId、当前主分录Id和体系
		DataSet mainEntryIdDS = copyData
				.select(new String[] { idProp, "id", "maindimentry.system" });
		for (Row row : mainEntryIdDS) {
			Long currTemplateId = reportIdAndTemplateMap.get(row.getLong("id"));
			// Detail dimensions are keyed by the entry's own system column, while templates go
			// through the report's template id.
			entryIdAndTemplateMap.put(row.getLong(idProp), templateMap.get(currTemplateId));
			entryIdAndDetailPlanMap.put(row.getLong(idProp),
					planDetailMap.get(row.getLong("maindimentry.system")));
		}
		DataSetUtil.closeDataSet(mainData, copyData, mainEntryIdDS);
		return mainDataIds;
	}

	@Override
	public List<ReportDataQueryResult> queryReportDataForAllSystem(ReportDataQueryObject queryObject) {
		// If any dimension is custom, the request goes to the custom-aware variant. Otherwise the
		// dimensions are grouped by system and `queryReportData` runs once per system,
		// concatenating the results.
		List<Dimension> dimIdList = queryObject.getDimIdList();
		// 包含自定义维度的查询
		Optional<Dimension> any = dimIdList.stream().filter(t->t.getDimType().isCustomDim()).findAny();
		if (any.isPresent()) {
			return queryReportDataForAllSystemContainsCustomDim(queryObject);
		}
        Map<Long, Integer> dimensionIndexMap =
                IntStream.range(0, dimIdList.size()).boxed().collect(Collectors.toMap(i -> dimIdList.get(i).getId(), Function.identity()));
        Map<Long, List<Dimension>> systemDimensionListMap = dimIdList.stream().collect(Collectors.groupingBy(Dimension::getSystemId));
        List<List<Object>> dimValList = queryObject.getDimValList();
        List<ReportDataQueryResult> resultListAll = new ArrayList<>(2048);
		for (Map.Entry<Long, List<Dimension>> entry : systemDimensionListMap.entrySet()) {
            List<Dimension> value = entry.getValue();
            if (EmptyUtil.isEmpty(value)) {
				continue;
			}

			List<Dimension> systemDimIdList = new ArrayList<>(8);
			List<List<Object>> systemDimValList = new ArrayList<>(8);
			for (Dimension dimension : value) {
				systemDimIdList.add(dimension);
				// Each value list is taken from the original position of its dimension, so values
				// stay paired with their dimension after the regrouping.
				systemDimValList.add(new ArrayList<>(dimValList.get(dimensionIndexMap.get(dimension.getId()))));
			}
			ReportDataQueryObject copy = queryObject.copy(t -> {
				t.setDimIdList(systemDimIdList);
				t.setDimValList(systemDimValList);
			});
			List<ReportDataQueryResult> resultList = queryReportData(copy);
			// Logs the system id, the row count and the copied object's search condition for each
			// per-system query.
			logger.info("体系：{}，查询到的记录条数：{}，查询条件: {}", entry.getKey(), resultList.size(), copy.searchCondition());
			resultListAll.addAll(resultList);
		}
		return resultListAll;
	}

	@Override
	public List<ReportData> queryReportDataForAllSystem(QueryServiceParamConsumer<ReportDataQueryObject> consumer) {
		// The consumer fills a fresh query object. The results are then converted to `ReportData`
		// by `ReportHelper.convert`.
		ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
		consumer.accept(reportDataQueryObject);
		List<ReportDataQueryResult> reportDataQueryResults = queryReportDataForAllSystem(reportDataQueryObject);
		return ReportHelper.convert(reportDataQueryResults);
	}

	/**
	 * Source document ids are grouped by the main entry id they belong to and set on the matching
	 * results. A result with no source rows keeps its existing list.
	 */
	private void fillIntoSourceIdEntry(Set<Long> reportDataId, List<ReportDataQueryResult> convertResult, Set<String> sourceIdEntryPropSet) {
		if (CollectionUtils.isEmpty(convertResult)) {
			return;
		}
		String sourceIdEntryId = String.join(".", "sourceidentry", "rdi_reportdataid");
		String sourceId = String.join(".", "sourceidentry", "sourcedocid");
		DynamicObjectCollection sourceEntryResult = QueryServiceHelper.query("fpm_report",
				String.join(",", sourceIdEntryPropSet), new QFilter[] { new QFilter(sourceIdEntryId, "in", reportDataId) });
		if (CollectionUtils.isEmpty(sourceEntryResult)) {
			return;
		}

		// Grouping uses the raw value of `rdi_reportdataid`, so it has to equal the result id for
		// the lookup to match.
		Map<Object, List<DynamicObject>> sourceIdMap = sourceEntryResult.stream().collect(Collectors.groupingBy(k -> k.get(sourceIdEntryId)));
		for (ReportDataQueryResult queryResult : convertResult) {
			List<DynamicObject> sourceIdList = sourceIdMap.get(queryResult.getId());
			if (CollectionUtils.isEmpty(sourceIdList)) {
				continue;
			}
			List<Long> idList = sourceIdList.stream().map(item -> item.getLong(sourceId)).collect(Collectors.toList());
			queryResult.setSourceIdList(idList);
		}
	}

	/**
	 * Unlike the other overload, this one filters by report id too and sets a list on every
	 * result. A result with no source rows gets the map's missing-key value, null.
	 */
	private void fillIntoSourceIdEntry(Set<Long> reportDataId, Set<Long> reportIds, List<ReportDataQueryResult> convertResult) {
		if (EmptyUtil.isEmpty(convertResult)) {
            return;
        }
		QFilter qFilter = new QFilter("sourceidentry.rdi_reportdataid", "in", reportDataId)
				.and("id", "in", reportIds);
		String selectProps = String.join(",", "sourceidentry.rdi_reportdataid", "sourceidentry.sourcedocid");
		DynamicObjectCollection sourceEntryResult = QueryServiceHelper.query("fpm_report", selectProps,
				qFilter.toArray());
		if (EmptyUtil.isEmpty(sourceEntryResult)) {
			return;
		}
		Map<Object, List<Long>> sourceIdMap = sourceEntryResult.stream().collect(Collectors.groupingBy(k -> k.get("sourceidentry.rdi_reportdataid"),
				Collectors.mapping(d -> d.getLong("sourceidentry.sourcedocid"), Collectors.toList())));
		convertResult.forEach(d -> d.setSourceIdList(
				sourceIdMap.get(d.getId())));
	}

	@Override
	public List<ReportDataQueryResult> queryMaxVersionReportData(ReportDataQueryObject queryObject) {
		List<ReportDataQueryResult> resultList = queryReportData(queryObject);
		Set<ReportDataQueryResult> result = new HashSet<>(10);

		Set<Long> reportPeriodIdS = resultList.stream().map(ReportDataQueryResult::getReportPeriodId)
				.collect(Collectors.toSet());
		// Period start dates come from `fpm_member`, keyed by period id and keeping the first row
		// on duplicate ids.
		DynamicObjectCollection reportPeriodColl = QueryServiceHelper.query("fpm_member", "id,startdate,enddate",
				new QFilter[] { new QFilter("id", "in", reportPeriodIdS) });
		Map<Long, DynamicObject> reportPeriodMap = reportPeriodColl.stream()
				.collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (k1, k2) -> k1));

		Map<List<Long>, Map<List<Object>, List<ReportDataQueryResult>>> resultListMap = resultList.stream()
				.collect(Collectors.groupingBy(ReportDataQueryResult::getDimIdList,
						Collectors.groupingBy(ReportDataQueryResult::getDimValList)));
		for (ReportDataQueryResult reportDataQueryResult : resultList) {
			List<Long> dimIdList = reportDataQueryResult.getDimIdList();
			List<Object> dimValList = reportDataQueryResult.getDimValList();
			Map<List<Object>, List<ReportDataQueryResult>> listListMap = resultListMap.get(dimIdList);

			List<ReportDataQueryResult> currDimResultList = listListMap.get(dimValList);
			// The comparator sorts by start date descending, so `findFirst` is the latest. Because
			// sorting is stable, equal start dates keep the group's original order.
			result.add(currDimResultList.stream().sorted((o1, o2) -> {
				DynamicObject currPeriod = reportPeriodMap.get(o1.getReportPeriodId());
				Date o1StartDate = currPeriod.getDate("startdate");

				currPeriod = reportPeriodMap.get(o2.getReportPeriodId());
				Date o2StartDate = currPeriod.getDate("startdate");

				return o2StartDate.compareTo(o1StartDate);
			}).findFirst().get());
		}
		return new ArrayList<>(result);
	}

	@Override
	public List<ReportDataQueryResult> queryReportDataByShrek(ShrekReportDataQueryDTO queryDTO) {
		if (!check(queryDTO)) {
			return Collections.emptyList();
		}

		FundPlanSystem system = queryDTO.getSystem();
		RelationDimensionShrekDimMap dimensionShrekDimMap = RelationDimensionShrekDimMap.getInstance(system);
		List<ShrekDimension> shrekQueryFilter = getShrekQueryFilter(queryDTO, dimensionShrekDimMap);
		if (EmptyUtil.isEmpty(shrekQueryFilter)) {
			throw new KDBizException(
					ResManager.loadKDString("将维度查询条件转换成多维查询条件后查询条件为空，可能是维度或维度成员未完全同步。",
									"ReportDataQueryService_0", "tmc-fpm-business",
									new Object[0]));
		}

		logger.info(String.format("MultiDimension Query Filter:[%s]", shrekQueryFilter));
		List<ShrekReportData> shrekReportData = ShrekQueryServiceHelper
				.queryDataSet(dimensionShrekDimMap.getCubName(), shrekQueryFilter, queryDTO.isDynamicCalculate());
		// The cache is sized to the row count. Rows that differ only in metric are folded into one
		// result by `getReportDataQueryResult`.
		DataMetricMergeCache<Long, ReportDataQueryResult> dataMetricMergeCache = new DataMetricMergeCache<>(shrekReportData.size());
		for (ShrekReportData rowData : shrekReportData) {
			getReportDataQueryResult(dimensionShrekDimMap, rowData, dataMetricMergeCache);
		}
		return dataMetricMergeCache.getAllData();
	}

	/**
	 * An empty dimension or value list is a normal empty query and returns false. A missing system
	 * is treated as an error and throws.
	 */
	private boolean check(ShrekReportDataQueryDTO queryDTO) {
		List<Dimension> dimList = queryDTO.getDimIdList();
		List<List<Object>> dimValIdList = queryDTO.getDimValIdList();
		if (CollectionUtils.isEmpty(dimList) || CollectionUtils.isEmpty(dimValIdList)) {
			logger.info("查询的维度为空...");
			return false;
		}

		if (Objects.isNull(queryDTO.getSystem())) {
			logger.info("传入的体系为空...");
			throw new KDBizException(ResManager.loadKDString("传入的体系为空", "ReportDataQueryService_1", "tmc-fpm-business", new Object[] {}));
		}

		return true;
	}

	/**
	 * Values are regrouped by the dimension their member belongs to, not by list position. The ids
	 * are flattened, cast to `Long` and resolved, and members the map does not know are dropped.
	 * Dimensions of the system that the request does not mention are also added to the filter.
	 */
	private List<ShrekDimension> getShrekQueryFilter(ShrekReportDataQueryDTO queryDTO, RelationDimensionShrekDimMap dimensionShrekDimMap) {
		if (!check(queryDTO)) {
			return Collections.emptyList();
		}
		String cubeName = dimensionShrekDimMap.getCubName();
		List<Dimension> dimList = queryDTO.getDimIdList();
		Map<Long, List<DimMember>> dimMemberIdGroupMap = queryDTO.getDimValIdList()
				.stream()
				.flatMap(Collection::stream)
				.map(Long.class::cast)
				.map(dimensionShrekDimMap::getDimMember)
				.filter(Objects::nonNull)
				.collect(Collectors.groupingBy(DimMember::getDimensionId));
		Map<Long, Dimension> copyDimensionMap = dimensionShrekDimMap.copyDimensionMap();
		List<ShrekDimension> shrekQueryFilter = new ArrayList<>(dimList.size());
		Set<Long> queryAllDimensionIds = queryDTO.getQueryAllDimensionIds();

		for (Dimension dimension : dimList) {
			DimensionType dimType = dimension.getDimType();
			if (dimType.isDetailDim()) {
				continue;
			}
			// Only members of the class expected for this dimension type are kept. They are copied
			// so the dimension copy does not share member objects.
			List<DimMember> dimMembers = dimMemberIdGroupMap.getOrDefault(dimension.getId(), Collections.emptyList())
					.stream().filter(dimType.getMemberTypeByDimensionType()::isInstance)
					.map(DimMember::copy).collect(Collectors.toList());
			Dimension copyDimension = dimension.copy();
			copyDimension.setMemberList(dimMembers);
			shrekQueryFilter.add(convertAndAddNoneMemberIfNeed(cubeName, copyDimension, queryAllDimensionIds));
			// Removing each requested dimension from the copied map leaves only the dimensions the
			// request did not mention.
			copyDimensionMap.remove(dimension.getId());
		}
		if (EmptyUtil.isNoEmpty(copyDimensionMap)) {
			for (Map.Entry<Long, Dimension> hideEntry : copyDimensionMap.entrySet()) {
				Dimension hideDimension = hideEntry.getValue();
				// Virtual dimensions are not constrained. Other unmentioned dimensions are pinned
				// to their Root member, or to their None member when all dimension data is
				// requested.
				if (hideDimension.getDimType().isVirtualDim()) {
					continue;
				}
				if (!queryDTO.isQueryAllDimData()) {
					shrekQueryFilter.add(convertRootMember(cubeName, hideDimension));
				} else {
					shrekQueryFilter.add(convertNone(cubeName, hideDimension));
				}
			}
		}

		// A single effect flag takes precedence over the flag list; the list is used only when the
		// single flag is null.
		Boolean effectFlag = queryDTO.getEffectFlag();
		if (effectFlag != null) {
			shrekQueryFilter.add(createShrekFilter("effectflag",
					effectFlag ? "1" : "0"));
		} else if (EmptyUtil.isNoEmpty(queryDTO.getEffectFlags())) {
			shrekQueryFilter.add(createShrekFilter("effectflag",queryDTO.getEffectFlags()));
		}
		Boolean mainTable = queryDTO.getMainTable();
		if (mainTable != null) {
			shrekQueryFilter.add(createShrekFilter("maintable",
					mainTable ? "1" : "0"));
		}
		if (EmptyUtil.isNoEmpty(queryDTO.getAmountUnitList())) {
			shrekQueryFilter.add(createShrekFilter("amountunit", queryDTO.getAmountUnitList()));
		}

		// A single report period, converted to its cube key, takes precedence over the period
		// list.
		Long reportPeriodId = queryDTO.getReportPeriodId();
		if (EmptyUtil.isNoEmpty(reportPeriodId)) {
			shrekQueryFilter.add(createShrekFilter("ReportPeriodDim", dimensionShrekDimMap.getMultiDimMemberKey(reportPeriodId)));
		} else if (EmptyUtil.isNoEmpty(queryDTO.getReportPeriodList())) {
			shrekQueryFilter.add(createShrekFilter("ReportPeriodDim", queryDTO.getReportPeriodList(),
					dimensionShrekDimMap));
		}

		return shrekQueryFilter;
	}

	/**
	 * Adds a None member only for non-system dimensions listed in `queryAllDimensionIds`. The
	 * member number is the dimension number without spaces plus "None"; for example, "Ext Dim"
	 * gives "ExtDimNone".
	 */
	private ShrekDimension convertAndAddNoneMemberIfNeed(String cubeName, Dimension copyDimension, Set<Long> queryAllDimensionIds) {
		ShrekDimension convert = ShrekModelConverter.convert(cubeName, copyDimension);
		if (copyDimension.getDimType().isSystemDim()) {
			return convert;
		}
		if (EmptyUtil.isEmpty(queryAllDimensionIds)) {
			return convert;
		}
		if (!queryAllDimensionIds.contains(copyDimension.getId())) {
			return convert;
		}
		ShrekMember noneMember = new ShrekMember();
		noneMember.setNumber(copyDimension.getNumber().replace(" ", "") + "None");
		noneMember.setCubeNumber(cubeName);
		noneMember.setDimNumber(convert.getNumber());
		convert.getDimMembers().add(noneMember);
		return convert;
	}

	/**
	 * Unlike the method above, the None member is added without any condition, for the unmentioned
	 * dimensions in all-data mode.
	 */
	private ShrekDimension convertNone(String cubeName, Dimension copyDimension) {
		ShrekDimension convert = ShrekModelConverter.convert(cubeName, copyDimension);
		ShrekMember noneMember = new ShrekMember();
		noneMember.setNumber(copyDimension.getNumber().replace(" ", "") + "None");
		noneMember.setCubeNumber(cubeName);
		noneMember.setDimNumber(convert.getNumber());
		convert.getDimMembers().add(noneMember);
		return convert;
	}

	/**
	 * Builds a filter that holds only the Root member, named from the dimension number without
	 * spaces. For example, "Ext Dim" gives "ExtDimRoot". The dimension number itself keeps its
	 * spaces.
	 */
	private ShrekDimension convertRootMember(String cubeName, Dimension hideDimension) {
		ShrekDimension shrekDimension = new ShrekDimension();
		shrekDimension.setNumber(hideDimension.getNumber());
		shrekDimension.setCubeNumber(cubeName);
		ShrekMember rootMember = new ShrekMember();
		rootMember.setNumber(hideDimension.getNumber().replace(" ", "") + "Root");
		rootMember.setCubeNumber(cubeName);
		rootMember.setDimNumber(hideDimension.getNumber());
		shrekDimension.setDimMembers(Collections.singletonList(rootMember));
		return shrekDimension;
	}

	/**
	 * `getDimensions()` and `getMembers()` are paired by index. Version, main table, amount unit
	 * and report period are read into fields. A metric dimension sets the value, and other mapped
	 * dimensions become the result's dimension list. Rows of the offset metric are skipped.
	 */
	private void getReportDataQueryResult(RelationDimensionShrekDimMap dimensionShrekDimMap,
			ShrekReportData rowData, DataMetricMergeCache<Long, ReportDataQueryResult> dataMetricMergeCache) {
		String metricCode = rowData.getMetricCode();
		if ("offsetMetric".equals(metricCode)) {
			return;
		}

		ReportDataQueryResult reportDataQueryResult = new ReportDataQueryResult();
		reportDataQueryResult.setValue(rowData.getMetricValue());
		reportDataQueryResult.setSystemId(dimensionShrekDimMap.getSystemId());

		List<String> multiDimensions = rowData.getDimensions();
		List<String> members = rowData.getMembers();
		List<TemplateDim> templateDimList = new ArrayList<>(multiDimensions.size());
		List<Object> memberIds = new ArrayList<>(multiDimensions.size());

		// 设置体系下维度数据
		// 维度id:维度成员的映射
		Dimension periodDim = dimensionShrekDimMap.getSystem().getMainDimensionByDimType(DimensionType.PERIOD);
		DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();

		for (int i = 0; i < multiDimensions.size(); i++) {
			String multiDimension = multiDimensions.get(i);
			String memberShrekKey = members.get(i);
			if (RelationDimensionShrekDimMap.isMultiCustomAddReportVersionDim(multiDimension)) {
				// The version member key has to be numeric text, since it is parsed with
				// `Integer.parseInt`.
				reportDataQueryResult.setVersion(Integer.parseInt(memberShrekKey));
			} else if (RelationDimensionShrekDimMap.isMultiCustomAddReportMainTableDim(multiDimension)) {
				reportDataQueryResult.setMainTable(Objects.equals("1", memberShrekKey));
			} else if (RelationDimensionShrekDimMap.isMultiCustomAddReportAmountUnitDim(multiDimension)) {
				reportDataQueryResult.setAmountUnit(AmountUnit.getByNumber(memberShrekKey));
			} else if (RelationDimensionShrekDimMap.isMultiCustomAddReportPeriodDim(multiDimension)) {
				// Report period members are resolved against the system's main PERIOD dimension.
				reportDataQueryResult.setReportPeriodId(dimensionShrekDimMap.getRelationDimMemberId(periodDim.getId(), memberShrekKey));
			} else {
				// A cube dimension with no related template dimension is ignored, so it adds
				// neither a dimension nor a value.
				TemplateDim templateDimension = dimensionShrekDimMap.getRelationTemplateDimension(multiDimension);
				if (!Objects.isNull(templateDimension)) {
					Long relationDimMemberId = dimensionShrekDimMap.getRelationDimMemberId(templateDimension.getDimensionId(), memberShrekKey);
					if (templateDimension.getDimType().isMetric()) {
						// 指标维度的成员获取不到时跳过该行数据
						MetricMember metricDimMember = (MetricMember) dimensionShrekDimMap
								.getRelationDimMember(templateDimension.getDimensionId(), memberShrekKey);
						// Without a resolvable metric member, the value cannot be assigned to a
						// metric, so the whole row is dropped before reaching the cache.
						if (Objects.isNull(metricDimMember)) {
							return;
						}
						MetricValueUtils.setMetricValue(metricDimMember.getTemplateMetricType(), reportDataQueryResult, rowData.getMetricValue());
						reportDataQueryResult.putMetricVal(metricDimMember.getId(), rowData.getMetricValue());
					} else {
						templateDimList.add(templateDimension);
						memberIds.add(relationDimMemberId);
						// Only non-metric members go into the key bean, so rows that differ just
						// by metric share one cache key.
						dimensionInfoBean.addDimensionInfo(templateDimension.getDimensionId(), relationDimMemberId);
					}
				}
			}
		}

		reportDataQueryResult.setDimList(templateDimList);
		reportDataQueryResult.setDimIdList(templateDimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList()));
		reportDataQueryResult.setDimValList(memberIds);
		// Rows without a version dimension default to version 1.
		if (Objects.isNull(reportDataQueryResult.getVersion())) {
			reportDataQueryResult.setVersion(1);
		}

		// The cache key is the member combination plus the report period. The first row is stored
		// as is, and later rows are merged into it.
		ReportDataQueryResult reportDataQResult = dataMetricMergeCache.get(dimensionInfoBean, reportDataQueryResult.getReportPeriodId());
		if (Objects.isNull(reportDataQResult)) {
			dataMetricMergeCache.addCache(dimensionInfoBean, reportDataQueryResult, reportDataQueryResult::getReportPeriodId);
			return;
		}
		reportDataQResult.merge(reportDataQueryResult);
	}

	/**
	 * Builds a filter on one named dimension with a single member. Neither cube nor dimension
	 * number is set on the member here.
	 */
	private static ShrekDimension createShrekFilter(String dim,String mem) {
		ShrekDimension dimension = new ShrekDimension();
		dimension.setNumber(dim);
		ShrekMember shrekMember = new ShrekMember();
		shrekMember.setNumber(mem);
		dimension.setDimMembers(Lists.newArrayList(shrekMember));
		return dimension;
	}

	/**
	 * Each report period id is turned into its cube member key through the dimension map.
	 */
	private static ShrekDimension createShrekFilter(String dim,List<Long> memberIdList, RelationDimensionShrekDimMap dimensionShrekDimMap) {
		ShrekDimension dimension = new ShrekDimension();
		dimension.setNumber(dim);
		List<ShrekMember> dimMembers = new ArrayList<>(memberIdList.size());
		for (Long memberId : memberIdList) {
			String multiDimMemberKey = dimensionShrekDimMap.getMultiDimMemberKey(memberId);
			ShrekMember shrekMember = new ShrekMember();
			shrekMember.setNumber(multiDimMemberKey);
			dimMembers.add(shrekMember);
		}
		dimension.setDimMembers(dimMembers);
		return dimension;
	}

	/**
	 * Each string becomes one member number, for filters such as `amountunit` or a list of effect
	 * flags.
	 */
	private static ShrekDimension createShrekFilter(String dim, List<String> valueList) {
		ShrekDimension dimension = new ShrekDimension();
		dimension.setNumber(dim);
		List<ShrekMember> dimMembers = new ArrayList<>(valueList.size());
		for (String value : valueList) {
			ShrekMember shrekMember = new ShrekMember();
			shrekMember.setNumber(value);
			dimMembers.add(shrekMember);
		}
		dimension.setDimMembers(dimMembers);
		return dimension;
	}



    /**
     * Adapts the API parameter to a `ReportDataQueryObject` marked as openApi. Each requested
     * dimension is resolved against the loaded system by both type and id. It returns an error
     * result on the first dimension that cannot be found, and otherwise copies a subset of fields
     * from each `queryReportDataByApi` result.
     */
    @Override
    public FpmOperateResult<List<ReportDataQResult>> queryReportData(ReportDataQParam qParam) {
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setDimValList(qParam.getDimValList());
        queryObject.setReportOrgIds(qParam.getReportOrgIds());
        queryObject.setReportPeriodId(qParam.getReportPeriodId());
        queryObject.setCurrencyIds(qParam.getCurrencyIds());
        queryObject.setSubjectIds(qParam.getSubjectIds());
        queryObject.setQueryDetail(qParam.isQueryDetail());
        queryObject.setResource("openApi");
        // A null `queryDetail` is treated as false, so the detail join is skipped by default.
        queryObject.setQueryDetail(Optional.ofNullable(qParam.isQueryDetail()).orElse(Boolean.FALSE));

        DimensionRepository dimRep = new DimensionRepository();
        FundPlanSystem system = dimRep.loadSystem(qParam.getSystemId());
        List<Dimension> systemDimList = system.getDimList();
        List<ReportDataQParam.DimBaseInfo> dimIdList = qParam.getDimIdList();
        if (EmptyUtil.isNoEmpty(dimIdList)) {
            List<Dimension> dimensionList = new ArrayList<>(dimIdList.size());
            for (ReportDataQParam.DimBaseInfo dimension : dimIdList) {
                // A dimension matches only if both its type and its id agree with the requested
                // one.
                Optional<Dimension> first = systemDimList.stream().filter(item -> item.getDimType() == dimension.getDimType()
                        && item.getId().equals(dimension.getId())).findFirst();
                if (!first.isPresent()) {
                    return FpmOperateResult.error(
                            ResManager.loadKDString("维度信息异常，体系中找不到对应的维度", "ReportDataQueryService_2", "tmc-fpm-business", new Object[0]));
                }
                dimensionList.add(first.get());
            }
            queryObject.setDimIdList(dimensionList);
        }

        List<ReportDataQueryResult> reportDataQueryResults = queryReportDataByApi(queryObject);
        List<ReportDataQResult> resultList = new ArrayList<>(reportDataQueryResults.size());
        for (ReportDataQueryResult reportDataQueryResult : reportDataQueryResults) {
            ReportDataQResult reportDataQResult = new ReportDataQResult();
            reportDataQResult.setId(reportDataQueryResult.getId());
            reportDataQResult.setReportId(reportDataQueryResult.getReportId());
            reportDataQResult.setDimIdList(reportDataQueryResult.getDimIdList());
            reportDataQResult.setDimValList(reportDataQueryResult.getDimValList());
            reportDataQResult.setApplyPlanAmt(reportDataQueryResult.getApplyPlanAmt());
            reportDataQResult.setPlanAmt(reportDataQueryResult.getPlanAmt());
            reportDataQResult.setLockAmt(reportDataQueryResult.getLockAmt());
            reportDataQResult.setActAmt(reportDataQueryResult.getActAmt());
            reportDataQResult.setMainTable(reportDataQueryResult.isMainTable());
            reportDataQResult.setAmountUnit(reportDataQueryResult.getAmountUnit());
            resultList.add(reportDataQResult);
        }
        return FpmOperateResult.success(resultList);
    }

	/**
	 * Reads the joined rows and builds one result per main entry id. Later rows for the same entry
	 * only add auxiliary values. When splitting is requested, it expands each result into one per
	 * auxiliary value and one per metric in scope. The thread-local custom-dimension map is always
	 * cleared in `finally`.
	 */
	private List<ReportDataQueryResult> convert(DataSet reportDataDataSet, Map<Long, ReportTemplate> entryIdAndTemplateMap,
			Map<Long, List<Dimension>> entryIdAndDetailPlanMap, ReportDataQueryObject queryObject) {
		List<ReportDataQueryResult> resultList = new ArrayList<>(16);
		Map<String, Long> dimMap = new HashMap<>(2);
		Long dimMapSystemId = null;

		Map<Long, Map<Long, String>> reportDataAuxMap = new HashMap<>();
		Map<Long, ReportDataQueryResult> reportDataQueryResultMap = new HashMap<>(2);
		int count = 1;
        Set<Long> systemIdSet = entryIdAndTemplateMap.values().stream().map(ReportTemplate::getSystemId)
                .collect(Collectors.toSet());
		Map<Long, Map<String, String>> systemIdDetailMappingMap = new HashMap<>(systemIdSet.size());
		systemIdSet.forEach(systemId -> systemIdDetailMappingMap.put(systemId,
				DimensionMappingHelper.getReportPlanDetailMappingWithEntry(systemId)));

		try {
			while (reportDataDataSet.hasNext()) {
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("reportDataDataSet-forI,%s", count++));
				}
				Row rowData = reportDataDataSet.next();
				Long entryId = rowData.getLong(String.join(".", "maindimentry", "id"));// 主分录id（后续明细分录上的对应id）
				// Rows without a positive main entry id are skipped.
				if (entryId == null || entryId <= 0) {
					continue;
				}
				ReportDataQueryResult reportDataQuery = reportDataQueryResultMap.get(entryId);
				// Repeated rows come from the aux and detail joins. They only extend the auxiliary
				// map of the result already built.
				if (EmptyUtil.isNoEmpty(reportDataQuery)) {
					// 同一主分录存在多行数据时合并辅助信息
					Map<Long, String> auxiliaryValMap = getAuxiliaryValMap(reportDataAuxMap, rowData);
					reportDataQuery.setAuxiliaryValMap(auxiliaryValMap);
					continue;
				}

				ReportTemplate reportTemplate = entryIdAndTemplateMap.get(entryId);

				List<Dimension> detailDimensions = entryIdAndDetailPlanMap.get(entryId);
				ReportDataQueryResult reportDataQueryResult = new ReportDataQueryResult();
				reportDataQueryResult.setReportStatus(ReportStatus.getByVal(rowData.getString("planstatus")));
				reportDataQueryResult.setApplyPlanAmt(rowData.getBigDecimal("maindimentry.orgplanamt"));
				reportDataQueryResult.setPlanAmt(rowData.getBigDecimal("maindimentry.planamt"));
				reportDataQueryResult.setOffsetAmt(rowData.getBigDecimal("maindimentry.offsetamt"));
				reportDataQueryResult.setActAmt(rowData.getBigDecimal("maindimentry.realamt"));
				reportDataQueryResult.setLockAmt(rowData.getBigDecimal("maindimentry.lockamt"));
				reportDataQueryResult.setHoldActAmt(rowData.getBigDecimal("maindimentry.holdrealamt"));
				reportDataQueryResult.setHoldLockAmt(rowData.getBigDecimal("maindimentry.holdlockamt"));
				reportDataQueryResult.setReportPlanAmt(rowData.getBigDecimal("maindimentry.reportplanamt"));
                reportDataQueryResult.setOriginalPlanAmt(rowData.getBigDecimal("maindimentry.orgplanamt"));
				reportDataQueryResult.setPlanReferenceAmt(rowData.getBigDecimal("maindimentry.planreferenceamt"));
				reportDataQueryResult.setVersion(rowData.getInteger("maindimentry.version"));
				reportDataQueryResult.setReportId(rowData.getLong("id"));
				reportDataQueryResult.setReportPeriodId(rowData.getLong("maindimentry.entryreportperiod"));

				reportDataQueryResult.setMainTable(rowData.getBoolean("maindimentry.maintable"));
				reportDataQueryResult.setRow(rowData.getInteger("maindimentry.origindatarow"));
				reportDataQueryResult.setCol(rowData.getInteger("maindimentry.origindatacol"));

				reportDataQueryResult.setId(rowData.getLong("maindimentry.id"));

				reportDataQueryResult.setReportPlanAmt(rowData.getBigDecimal("maindimentry.reportplanamt"));
				reportDataQueryResult.setSystemId(rowData.getLong("maindimentry.system"));
				reportDataQueryResult.setSmartGelFlag(rowData.getBoolean("maindimentry.smartgelflag"));

				// 将主分录数据按模板维度封装
				List<TemplateDim> dimList = new ArrayList<>(16);
				List<Object> dimValList = new ArrayList<>(16);
				// The template object is shared by all entries of that template. A temporary
				// switch to SUMMARY is therefore undone right after the main dimensions are
				// processed.
				TemplateUseType templateUse = reportTemplate.getTemplateUse();
				if (queryObject.isNeedDimIfValueIsNotEmpty()) {
					reportTemplate.setTemplateUse(TemplateUseType.SUMMARY);
				}

				// The dimension number-to-id map is loaded for the system of the summary template,
				// and loaded again when a later row belongs to another system.
				if (reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY
						&& (dimMap.isEmpty() || !Objects.equals(dimMapSystemId, reportTemplate.getSystemId()))) {
					// `toMap` here has no merge function, so it relies on dimension numbers being
					// unique within a system.
					dimMapSystemId = reportTemplate.getSystemId();
					DynamicObjectCollection dimColl = QueryServiceHelper.query("fpm_dimension",
							"id,number,basedata",
							new QFilter[]{new QFilter("bodysystem", "=", reportTemplate.getSystemId())});
					dimMap = dimColl.stream()
							.collect(Collectors.toMap(item -> item.getString("number"), item -> item.getLong("id")));
					Map<String, Long> customNumberIdMap = dimColl.stream()
							.filter(dy -> Objects.equals(dy.getString("basedata"), DimensionType.CUSTOM.getNumber()))
							.collect(Collectors.toMap(dy -> dy.getString("number"), dy-> dy.getLong("id")));
					// The custom number→id map is published for the converter on this thread. It
					// is removed in the `finally` block below.
					CustomDimThreadLocalHelper.set(customNumberIdMap);
				}

				// 处理主表维度
				dealDimMemberDataOfMainDim(rowData, dimList, dimValList, dimMap, reportTemplate,
						reportDataQueryResult);
				if (queryObject.isNeedDimIfValueIsNotEmpty()) {
					reportTemplate.setTemplateUse(templateUse);
				}
				// 非 openApi 来源或需要查询明细时处理明细维度
				if ((!"openApi".equals(queryObject.getResource())
						|| queryObject.isQueryDetail()) && !CollectionUtils.isEmpty(detailDimensions)) {
					Map<String, String> reportPlanDetailMappingWithEntry = systemIdDetailMappingMap
							.get(reportTemplate.getSystemId());
					// 处理明细维度
					dealDimMemberDataOfDetailDim(rowData, dimList, dimValList, reportTemplate,
							detailDimensions, reportPlanDetailMappingWithEntry);
				}

				reportDataQueryResult.setDimValList(dimValList);

				String amountUnitStr = rowData.getString(String.join(".", "maindimentry", "amountunit"));
				if (!StringUtils.isEmpty(amountUnitStr)) {
					reportDataQueryResult.setAmountUnit(AmountUnit.getByNumber(amountUnitStr));
				}
				// 辅助信息
				Map<Long, String> auxiliaryValMap = getAuxiliaryValMap(reportDataAuxMap, rowData);
				reportDataQueryResult.setAuxiliaryValMap(auxiliaryValMap);

				reportDataQueryResult.setDimList(dimList);
				reportDataQueryResult.setDimIdList(dimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList()));
				// Metric values are filled from the template, limited to the metric member scope
				// of the query.
				MetricValueUtils.fillMetricValMap(reportDataQueryResult, reportTemplate, queryObject.getMetricMemberScope());
				resultList.add(reportDataQueryResult);
				reportDataQueryResultMap.put(rowData.getLong(String.join(".", "maindimentry", "id")),
						reportDataQueryResult);
			}

			// 强制拆分指标和辅助维度
			if (queryObject.isSplit() && !CollectionUtils.isEmpty(queryObject.getMetricMemberScope())) {
				// Preset types are loaded for each metric id in scope and keep the first value on
				// duplicate ids.
				DynamicObjectCollection metricDOS = QueryServiceHelper.query("fpm_member", "id,metricpresettype",
						new QFilter[] { new QFilter("id", "in", queryObject.getMetricMemberScope()) });
				Map<Object, String> metricMap = metricDOS.stream()
						.collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("metricpresettype"), (k1, k2) -> k1));
				List<ReportDataQueryResult> newQueryResult = new ArrayList<>();
				// A result whose template has no metric dimension is kept as is. Otherwise the
				// original is replaced by copies. For example, two auxiliary entries and three
				// scoped metrics give five results, each with the metric dimension and value
				// appended.
				for (ReportDataQueryResult originResult : resultList) {
					// The template is looked up by the result id, which is the main entry id set
					// when the result was built.
					ReportTemplate reportTemplate = entryIdAndTemplateMap.get(originResult.getId());
					TemplateDim metricTplDim = reportTemplate.getMetricTplDim();
					if (metricTplDim == null) {
						newQueryResult.add(originResult);
						continue;
					}
					if (EmptyUtil.isEmpty(metricTplDim) || MapUtils.isNotEmpty(originResult.getAuxiliaryValMap())) {
						// 无指标维度或存在辅助信息时，将辅助信息按指标维度拆分
						Map<Long, String> auxiliaryValMap = originResult.getAuxiliaryValMap();
						if (MapUtils.isNotEmpty(auxiliaryValMap)) {
							for (java.util.Map.Entry<Long, String> auxiliaryValEntry : auxiliaryValMap.entrySet()) {
								ReportDataQueryResult currResult = new ReportDataQueryResult(originResult);
								newQueryResult.add(currResult);
								currResult.setValue(auxiliaryValEntry.getValue());
								currResult.getDimList().add(metricTplDim);
								currResult.getDimValList().add(auxiliaryValEntry.getKey());
								currResult.getDimIdList().add(metricTplDim.getDimensionId());
							}
						}
					}
					// 按指标口径类别对指标进行拆分
					for (java.util.Map.Entry<Object, String> entry : metricMap.entrySet()) {
						ReportDataQueryResult currResult = new ReportDataQueryResult(originResult);
						newQueryResult.add(currResult);
						// The value of each copy is chosen by the metric's preset type; unknown
						// types give zero.
						TemplateMetricType type = ITypeEnum.getByNumber(entry.getValue(), TemplateMetricType.class);
						currResult.setValue(getMetricValue(type, currResult));
						currResult.getDimList().add(metricTplDim);
						currResult.getDimValList().add(entry.getKey());
						currResult.getDimIdList().add(metricTplDim.getDimensionId());
					}
				}
				resultList = newQueryResult;
			}
		} finally {
			CustomDimThreadLocalHelper.clean();
		}
		return resultList;
	}

	/**
	 * Maps a preset metric type to the matching amount on the result. A null type, or any type not
	 * listed, yields `BigDecimal.ZERO`.
	 */
	private static Object getMetricValue(TemplateMetricType type, ReportDataQueryResult result) {
		if (type == null) {
			return BigDecimal.ZERO;
		}
		switch (type) {
		case PLANAMT:
			return result.getPlanAmt();
		case ORIGINALPLANAMT:
			return result.getOriginalPlanAmt();
		case REPORTPLANAMT:
			return result.getReportPlanAmt();
		case ACTMAT:
			return result.getActAmt();
		case LOCKAMT:
			return result.getLockAmt();
		default:
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Gets or creates the map for this row's main entry id, adds the row's auxiliary pair to it
	 * and stores it back, so all rows of one entry accumulate in one map.
	 */
	private Map<Long, String> getAuxiliaryValMap(Map<Long, Map<Long, String>> reportDataAuxMap, Row rowData) {
		Map<Long, String> auxiliaryValMap = reportDataAuxMap
				.get(rowData.getLong(String.join(".", "maindimentry", "id")));
		if (auxiliaryValMap == null) {
			auxiliaryValMap = new HashMap<>(1);
		}
		dealDimMemberDataOfAuxDim(rowData, auxiliaryValMap);
		reportDataAuxMap.put(rowData.getLong(String.join(".", "maindimentry", "id")), auxiliaryValMap);
		return auxiliaryValMap;
	}

	/**
	 * A left-joined row without an aux entry has neither type nor content, so nothing is added.
	 * Otherwise the aux type id becomes the key and the content the value.
	 */
	private void dealDimMemberDataOfAuxDim(Row rowData, Map<Long, String> auxiliaryValMap) {
		Object auxBdtype = rowData.get(String.join(".", "auxentry", "aux_bdtype"));
		Object auxContent = rowData.get(String.join(".", "auxentry", "aux_content"));
		if (EmptyUtil.isNoEmpty(auxBdtype) || EmptyUtil.isNoEmpty(auxContent)) {
			auxiliaryValMap.put((Long) auxBdtype, (String) auxContent);
		}
	}

	/**
	 * Non-detail template dimensions are grouped by type number for the converter, which appends
	 * dimensions and values to the lists passed in. The results are then flagged as auxiliary
	 * information or not.
	 */
	private void dealDimMemberDataOfMainDim(Row rowData, List<TemplateDim> dimList, List<Object> dimValList,
			Map<String, Long> dimMap, ReportTemplate reportTemplate, ReportDataQueryResult reportDataQueryResult) {
		List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
		Map<String, List<TemplateDim>> templateMainDimMap = allTemplateDim.stream()
				.filter(item -> item.getDimType() != DimensionType.DETAILDIM).collect(Collectors.groupingBy(
						o -> o.getDimType().getNumber()));
		ReportPoConverter.dealDimMemberDataOfMainDim(rowData, dimList, dimMap, templateMainDimMap, dimValList, reportTemplate);
        boolean isAuxiliaryInfo = ReportHelper.isAuxiliaryInfo(dimList,allTemplateDim);
        reportDataQueryResult.setAuxiliaryInfo(isAuxiliaryInfo);
	}

	/**
	 * Iterates the system's detail mapping, which goes from detail type number to entry property.
	 * For each detail type present in the template, it appends the first matching template
	 * dimension and the row's value. The list order follows the mapping's iteration order.
	 */
	private void dealDimMemberDataOfDetailDim(Row rowData, List<TemplateDim> dimList,
			List<Object> dimValList, ReportTemplate reportTemplate, List<Dimension> detailDimList,
			Map<String, String> reportPlanDetailMappingWithEntry) {
		for (java.util.Map.Entry<String, String> detailDimEntry : reportPlanDetailMappingWithEntry
				.entrySet()) {
			String key = detailDimEntry.getKey();
			String widgetSign = detailDimEntry.getValue();
			Object value = rowData.get(widgetSign);
			List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
			List<TemplateDim> dims = allTemplateDim.stream().filter(Objects::nonNull)
					.filter(o -> o.getDimType() == DimensionType.DETAILDIM
							&& o.getDetailDimType().getNumber().equals(key))
					.collect(Collectors.toList());
			TemplateDim templateDim = dims.size() == 0 ? null : dims.get(0);
			if (templateDim == null) {
				continue;
			}
			// The template dimension's id has to exist in `detailDimList`, otherwise `get()`
			// throws `NoSuchElementException`.
			Dimension dimension = detailDimList.stream()
					.filter(item -> item.getId().equals(templateDim.getDimensionId())).findFirst().get();
			MemberType memberType = dimension.getMemberType();
			value = detailColumnHandleDefaultValue(key, value, memberType);
			dimList.add(templateDim);
			dimValList.add(value);
		}
	}

	/*
	 * 明细专用：处理 value 为默认值的情况
	 */
	private Object detailColumnHandleDefaultValue(String key, Object value, MemberType memberType) {
		// 使用明细枚举类判断是否为扩展编码
		if (DetailDimType.isExtraCode(key)) {
			// 只对特殊维度处理（其余维度保留用来判空）
			if (value != null && !StringUtils.isEmpty(value.toString())) {
				// 稍微规范下数据
				if (MemberType.DATE == memberType) {
					// Only extra-code detail types are normalised. A DATE value is read as
					// milliseconds since the epoch, and a BASE_DATA value is parsed as a `Long`
					// id. Other types, and non-extra-code keys, are returned unchanged.
					value = new java.util.Date(Long.parseLong(value.toString()));
				} else if (MemberType.BASE_DATA == memberType) {
					value = Long.valueOf(value.toString());
				}
			}
			// For an extra-code AMOUNT, an empty or null value becomes zero, so amount columns are
			// never empty.
			if (MemberType.AMOUNT == memberType) {
				if (StringUtils.isEmpty(value)) {
					value = java.math.BigDecimal.ZERO;
				}
			}
		}
		return value;
	}

	@Override
	public List<ReportData> queryReportData(QueryServiceParamConsumer<ReportDataQueryObject> consumer) {
		// The consumer fills a fresh query object, which then runs through the single-call entry
		// query and is converted to `ReportData`.
		ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
		consumer.accept(reportDataQueryObject);
		List<ReportDataQueryResult> reportDataQueryResults = queryReportData(reportDataQueryObject);
		return ReportHelper.convert(reportDataQueryResults);
	}

	/**
	 * Only dimensions of type CUSTOM are passed to the sequence service. It returns a map from
	 * dimension id to the sequence number used to choose the entry column.
	 */
	private Map<Long, Integer> getCustomDimSeqMap(List<Dimension> dimList) {
		List<Long> customDimIds = dimList.stream().filter(dim -> DimensionType.CUSTOM == dim.getDimType())
				.map(Dimension::getId).collect(Collectors.toList());
		ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
		return iCustomDimSeqService.loadCustomDimSeqMapByIds(customDimIds);
	}

	/**
	 * Does nothing for non-custom types. For a custom dimension, its sequence number selects a
	 * property name from `seq2ReportCustomPropertyMap`, and the values are filtered with `in` on
	 * that `maindimentry` column.
	 */
	private void handleCustomDimQFilter(Long dimId, List<Object> dimValList, List<QFilter> qFilterList,
			DimensionType dimType, Map<Long, Integer> customDimSeqMap) {
		if (DimensionType.CUSTOM != dimType) {
			return;
		}
		
		Integer seq = customDimSeqMap.get(dimId);
		String customProperty = CustomDimSeqServiceImpl.seq2ReportCustomPropertyMap.get(seq);
		qFilterList.add(new QFilter("maindimentry." + customProperty, "in", dimValList));
	}
}

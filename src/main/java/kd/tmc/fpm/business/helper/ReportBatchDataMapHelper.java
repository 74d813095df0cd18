/*
 * Builds a ReportBatchDataMapDTO for a batch of plan reports. It scans the report DataSet once,
 * collecting ids per report, then runs a series of put steps that each fill one part of the DTO
 * with batched queries. Every step writes into the shared DTO, so order matters.
 * putReportPeriodType must run before putExchangeRateMap, which reads the report-to-system map it
 * fills. The aux, source, data-set, detail-mapping and exchange-rate steps only work on the
 * per-report data maps, which the scan creates only when isSimple is false.
 */
package kd.tmc.fpm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.dto.ReportBatchDataMapDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.impl.DetailPlanFieldsRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimMemberRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.utils.DataSetUtil;
import kd.tmc.fpm.business.utils.DimensionMappingHelper;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;
import kd.tmc.fpm.common.helper.FpmHelper;

/**
 * @description 报表数据映射关系处理
 */
public class ReportBatchDataMapHelper {

    /**
     * The rows must carry the columns id, bodysys.id, reportplantype, reportperiod,
     * parenttemplate.id, referenceperiod.id and reportorg.id. needProp switches the org-member and
     * period-member loads on or off. isSimple skips the per-report data maps, and in that mode org
     * members are loaded without template scope expansion.
     */
    public static ReportBatchDataMapDTO initReportNeedPropDTO(DataSet dsReport, ReportNeedPropDTO needProp, Map<Long, ReportTemplate> templateBakMap, boolean isSimple) {
        ReportBatchDataMapDTO reportBatchDataMap = new ReportBatchDataMapDTO();
        Map<Long, Long> parentTemplateIdMap = new HashMap<>(8);
        Map<Long, Long> reportOrgMemberIdMap = new HashMap<>(8);
        Map<Long, Long> reportPeriodSystemIdMap = new HashMap<>(8);
        Map<Long, Long> reportIdSystemIdMap = new HashMap<>(8);
        Set<Long> sumReportIds = new HashSet<>(8);
        List<Long> periodListReportIds = new ArrayList<>(8);
        List<Long> periodSystemIds = new ArrayList<>(8);
        // Iterates a copy so the caller's dsReport is not consumed by this loop and stays usable
        // afterwards.
        for (Row row : dsReport.copy()) {
            Long reportId = row.getLong("id");
            Long systemId = row.getLong("bodysys.id");
            boolean isSumPlan = ReportPlanTypeEnum.isSumPlan(row.getString("reportplantype"));
            // Both the report period and, below, the reference period are mapped to the report's
            // system so putReportPeriodType can resolve period types for either. When several
            // reports share a period id, the last row read decides its system.
            reportPeriodSystemIdMap.put(row.getLong("reportperiod"), systemId);
            reportIdSystemIdMap.put(reportId, systemId);
            Object parentTemplateId = row.get("parenttemplate.id");
            if (EmptyUtil.isNoEmpty(parentTemplateId)) {
                parentTemplateIdMap.put(reportId, (Long) parentTemplateId);
            }
            if (isSumPlan) {
                sumReportIds.add(reportId);
            }
            Long referencePeriod = row.getLong("referenceperiod.id");
            if (EmptyUtil.isNoEmpty(referencePeriod)) {
                reportPeriodSystemIdMap.put(referencePeriod, systemId);
            }
            // Keyed by report id, but the value is the org member id; the full putOrgDimMember
            // relies on this pairing.
            if (needProp.isNeedCompanyMember()) {
                reportOrgMemberIdMap.put(reportId, row.getLong("reportorg.id"));
            }
            // The two lists grow together, one entry per report, so periodSystemIds can hold the
            // same system id several times.
            if (needProp.isNeedPeriodMember()) {
                periodListReportIds.add(reportId);
                periodSystemIds.add(systemId);
            }
            // Only full mode registers a ReportDataMap per report. The later per-report steps
            // iterate these entries, so in simple mode those steps find no report ids to work on.
            if (!isSimple) {
                ReportBatchDataMapDTO.ReportDataMap reportDataMap = new ReportBatchDataMapDTO.ReportDataMap();
                reportDataMap.setSystemId(systemId);
                reportBatchDataMap.putReportDataMap(reportId, reportDataMap);
            }

        }
        putTemplate(reportBatchDataMap, parentTemplateIdMap);
        if (isSimple) {
            putOrgDimMember(reportBatchDataMap, reportOrgMemberIdMap);
        } else {
            putOrgDimMember(reportBatchDataMap, reportOrgMemberIdMap, templateBakMap, sumReportIds, parentTemplateIdMap);
        }
        // The steps below depend on maps filled above. putReportPeriodType stores the
        // report-to-system map that putExchangeRateMap reads later, so it must stay ahead of it.
        putSystemPeriodMemberMap(reportBatchDataMap, periodSystemIds);
        putReportPeriodType(reportBatchDataMap, reportPeriodSystemIdMap, reportIdSystemIdMap);
        putPeriodList(reportBatchDataMap, periodListReportIds);
        putSumRecords(reportBatchDataMap, sumReportIds);
        putReportAuxEntryMap(reportBatchDataMap);
        putReportSourceEntryMap(reportBatchDataMap);
        putMainAndDetailEntryDataSet(reportBatchDataMap);
        putDetailMapping(reportBatchDataMap);
        putExchangeRateMap(reportBatchDataMap);
        return reportBatchDataMap;
    }



    /**
     * Skips the repository call when no report asked for period members. Each system id returned
     * is stored with its period member list.
     */
    private static void putSystemPeriodMemberMap(ReportBatchDataMapDTO reportBatchDataMap, List<Long> periodSystemIds) {
        if (!periodSystemIds.isEmpty()) {
            Map<Long, List<DimMember>> periodDimMembers = new DimMemberRepository().getPeriodDimMembers(periodSystemIds);
            periodDimMembers.forEach(reportBatchDataMap::putSystemPeriodMemberMap);
        }
    }


    /**
     * Loads the parent templates through the cache and stores each one in the DTO. Reports sharing
     * a parent template add the same id twice to the load array.
     */
    private static void putTemplate(ReportBatchDataMapDTO reportBatchDataMap, Map<Long, Long> parenTemplateIdMap) {
        if (!parenTemplateIdMap.isEmpty()) {
            Map<Object, DynamicObject> templateMap = TmcDataServiceHelper.loadFromCache(parenTemplateIdMap.values().toArray(), "fpm_template");
            templateMap.values().forEach(reportBatchDataMap::putTemplate);
        }
    }


    /**
     * Simple variant: each loaded org member is stored alone in a singleton list, with no child or
     * template scope expansion. The cast assumes getOrgDimMembers returns OrgMember instances.
     */
    private static void putOrgDimMember(ReportBatchDataMapDTO reportBatchDataMap, Map<Long, Long> reportOrgIdMap) {
            if (reportOrgIdMap.isEmpty()) {
                return;
            }
            Map<Long, DimMember> orgDimMembers = new DimMemberRepository().getOrgDimMembers(new ArrayList<>(reportOrgIdMap.values()));
            orgDimMembers.forEach((k, v) -> reportBatchDataMap.putOrgDimMember(k, Collections.singletonList((OrgMember) v)));
    }

    /**
     * Resolves, for every period member id collected in the scan, the ReportPeriodType of its
     * system. It also records each report's FundPlanSystem, which putExchangeRateMap needs later.
     */
    private static void putReportPeriodType(ReportBatchDataMapDTO reportBatchDataMap, Map<Long, Long> reportPeriodSystemIdMap, Map<Long, Long> reportIdSystemIdMap) {
        if (reportPeriodSystemIdMap.isEmpty()) {
            return;
        }
        // 预算体系维度周期类型映射
        List<FundPlanSystem> systems = new DimensionRepository().loadSystems(new HashSet<>(reportPeriodSystemIdMap.values()));
        // Indexes systems by id for the lookups below. toMap would throw if two loaded systems
        // shared an id, but the input ids are already deduplicated through a HashSet.
        Map<Long, FundPlanSystem> systemMap = systems.stream().collect(Collectors.toMap(FundPlanSystem::getId, d -> d));
        // 周期成员的类型映射
        Map<Object, DynamicObject> memberMap = TmcDataServiceHelper.loadFromCache("fpm_member", "reporttype.id", new QFilter("id", "in", reportPeriodSystemIdMap.keySet()).toArray());
        for (DynamicObject member : memberMap.values()) {
            long memberId = member.getLong("id");
            // Every loaded member id is a key of reportPeriodSystemIdMap, because the query filter
            // used exactly those keys.
            Long systemId = reportPeriodSystemIdMap.get(memberId);
            FundPlanSystem fundPlanSystem = systemMap.get(systemId);
            long periodReportTypeId = member.getLong("reporttype.id");
            // Picks the first report type of the system whose period id equals the member's
            // reporttype.id. Null is stored when none matches, so readers of putReportPeriodType
            // must accept null.
            ReportPeriodType reportPeriodType = fundPlanSystem.getReportTypeList().stream().filter(d -> d.getReportPeriodId().equals(periodReportTypeId)).findFirst().orElse(null);
            reportBatchDataMap.putReportPeriodType(member.getLong("id"), reportPeriodType);
        }
        // 单据和预算体系映射
        for (Map.Entry<Long, Long> entry : reportIdSystemIdMap.entrySet()) {
            // Stores null for a report whose system id was not returned by loadSystems.
            reportBatchDataMap.putReportSystemMap(entry.getKey(), systemMap.get(entry.getValue()));
        }
    }


    /**
     * Reads all period rows for the reports in one SQL query, then splits them per report. The ids
     * are Longs joined into the IN list, for example [101, 102] gives "fid in (101,102)".
     */
    private static void putPeriodList(ReportBatchDataMapDTO reportBatchDataMap, List<Long> reportIds) {
        if (reportIds.isEmpty()) {
            return;
        }
        String ids = reportIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        String sql = String.format("select fid,fbasedataid from t_fpm_report_period where fid in (%s)", ids);
        DataSet dataSet = DB.queryDataSet("queryReportPeriod", DBRouteConst.TMC, sql);
        try {
            for (Long reportId : reportIds) {
                // The shared result is copied before each filter because iterating a DataSet
                // consumes it. Both the copy and the filtered view are closed per report, and the
                // base set is closed once at the end.
                DataSet dsCopy = dataSet.copy();
                DataSet dsReport = dsCopy.filter("fid = " + reportId);
                try {
                    // A set, so repeated period ids collapse. A report with no rows still gets an
                    // empty set.
                    Set<Long> periodList = new HashSet<>(8);
                    for (Row row : dsReport) {
                        periodList.add(row.getLong("fbasedataid"));
                    }
                    reportBatchDataMap.putPeriodList(reportId, periodList);
                } finally {
                    DataSetUtil.closeDataSet(dsCopy, dsReport);
                }
            }
        } finally {
            DataSetUtil.closeDataSet(dataSet);
        }
    }


    /**
     * Builds the list of child-report summary records for each sum-plan report from its sumentry
     * rows.
     */
    private static void putSumRecords(ReportBatchDataMapDTO reportBatchDataMap, Set<Long> sumReportIds) {
        if (sumReportIds.isEmpty()) {
            return;
        }
        String selectFields = String.join(",", "id", "sumentry.sumorgreportid", "sumentry.sumstatus");
        DynamicObjectCollection sumEntryColl = QueryServiceHelper.query("fpm_report", selectFields, new QFilter("id", "in", sumReportIds).toArray());
        // The query returns one row per sum entry with the header id repeated, so rows are grouped
        // back by header id. A report with no rows at all gets no entry in the DTO.
        Map<Long, List<DynamicObject>> sumEntryMap = sumEntryColl.stream().collect(Collectors.groupingBy(d -> d.getLong("id")));
        for (Map.Entry<Long, List<DynamicObject>> entry : sumEntryMap.entrySet()) {
            Long reportId = entry.getKey();
            List<DynamicObject> sumEntrys = entry.getValue();
            List<SumPlanReport.SunReportSumRecord> sumInfoList = new ArrayList<>(sumEntrys.size());
            for (DynamicObject sumEntryInfo : sumEntrys) {
                long sunReportId = sumEntryInfo.getLong("sumentry.sumorgreportid");
                // A sumorgreportid of 0 marks an entry with no linked report and is skipped, so a
                // report whose entries are all empty gets an empty list.
                if (sunReportId != 0) {
                    SumPlanReport.SunReportSumRecord sunReportSumRecord = new SumPlanReport.SunReportSumRecord();
                    sunReportSumRecord.setSunReportId(sunReportId);
                    // The stored sumstatus number is converted to its SunReportSumStatus constant.
                    sunReportSumRecord.setSumStatus(ITypeEnum.getByNumber(sumEntryInfo.getString("sumentry.sumstatus"), SunReportSumStatus.class));
                    sumInfoList.add(sunReportSumRecord);
                }
            }
            reportBatchDataMap.putSumRecords(reportId, sumInfoList);
        }
    }


    /**
     * Full variant: expands each sum-plan report's org member according to the org dimension scope
     * of its template; other reports keep just their own member.
     */
    private static void putOrgDimMember(ReportBatchDataMapDTO reportBatchDataMap, Map<Long, Long> reportOrgMemberIdMap, Map<Long, ReportTemplate> templateBakMap, Set<Long> sumReportIds, Map<Long, Long> parentTemplateIdMap) {
        if (reportOrgMemberIdMap.isEmpty()) {
            return;
        }
        Map<Long, Dimension> orgMemberDimensionMap = new HashMap<>(8);
        // Loads only the id and dimension of each distinct org member, so the main dimensions can
        // be loaded once per dimension rather than once per report.
        Map<Object, DynamicObject> orgMemberMap = TmcDataServiceHelper.loadFromCache("fpm_member", "id,dimension.id", new QFilter("id", "in", new HashSet<>(reportOrgMemberIdMap.values())).toArray());
        // Groups member ids by dimension id. For example, members 11 and 12 in dimension 5 give
        // {5: [11, 12]}.
        Map<Long, List<Long>> dimensionMap = orgMemberMap.values().stream().collect(Collectors.groupingBy(d -> d.getLong("dimension.id"), Collectors.mapping(m -> m.getLong("id"), Collectors.toList())));
        List<Dimension> dimensions = new DimensionRepository().loadMainDimension(new ArrayList<>(dimensionMap.keySet()));
        for (Dimension dimension : dimensions) {
            Long dimensionId = dimension.getId();
            List<Long> reportOrgMemberIds = dimensionMap.get(dimensionId);
            // Reverses the grouping into a member-to-dimension index used for the per-report
            // lookup below.
            reportOrgMemberIds.forEach(d -> orgMemberDimensionMap.put(d, dimension));
        }
        for (Map.Entry<Long, Long> entry : reportOrgMemberIdMap.entrySet()) {
            Long reportId = entry.getKey();
            Long reportOrgMemberId = entry.getValue();
            boolean isSumPlan = sumReportIds.contains(reportId);
            List<OrgMember> finalOrgMemberList = new ArrayList<>(2);
            Dimension dimension = orgMemberDimensionMap.get(reportOrgMemberId);
            // Resolves the report's org member as an OrgMember inside its loaded dimension; its
            // children and the dimension's full member list come from this object.
            OrgMember sumOrgMember = dimension.getDimMemberByDimId(OrgMember.class, reportOrgMemberId);
            // 先添加汇总归属
            if (isSumPlan) {
                // Uses the parent template when the report has one; otherwise it uses the backup
                // template passed in for that report id. Either way the template must contain an
                // ORG dimension, because get() below throws when none is found.
                Long parentTemplateId = parentTemplateIdMap.get(reportId);
                ReportTemplate targetTpl = templateBakMap.get(reportId);
                if (parentTemplateId != null) {
                    targetTpl = new TemplateRepository().loadTemplate(parentTemplateId);
                }
                TemplateDim orgTplDim = targetTpl.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.ORG).findFirst().get();
                // 范围类型:包括本节点的子级
                TemplateDimMemScopeType scopeType = orgTplDim.getScopeType();
                // DIRECT_SUB_LEVEL yields the member itself followed by its direct children, so a
                // member with three children gives four entries.
                if (TemplateDimMemScopeType.DIRECT_SUB_LEVEL == scopeType) {
                    List<DimMember> childrenS = sumOrgMember.getChildren();
                    finalOrgMemberList.add(sumOrgMember);
                    finalOrgMemberList.addAll(childrenS.stream().map(item -> (OrgMember) item).collect(Collectors.toList()));
                } else if (TemplateDimMemScopeType.SUM_NODE_THIS_LEVEL == scopeType) {
                    finalOrgMemberList.add(sumOrgMember);
                } else {
                    // Any other scope keeps the dimension's members whose ids appear in the
                    // template's explicit member scope, in the dimension's own order. The report's
                    // own member is included only if it is listed in that scope.
                    List<DimMember> allDimMemberList = dimension.getAllDimMemberList();
                    finalOrgMemberList.addAll(allDimMemberList.stream().filter(item -> orgTplDim.getMemberScope().contains(item.getId()))
                            .map(item -> (OrgMember) item).collect(Collectors.toList()));
                }
            } else {
                finalOrgMemberList = Collections.singletonList(sumOrgMember);
            }

            // Stored under the org member id, not the report id. When several reports share an org
            // member, the list from the last report iterated is the one kept.
            reportBatchDataMap.putOrgDimMember(reportOrgMemberId, finalOrgMemberList);
        }
    }



    /**
     * Loads auxiliary rows for all reports at once and gives each report a map from report-data id
     * to a map of fbdtype to fcontent.
     */
    private static void putReportAuxEntryMap(ReportBatchDataMapDTO reportBatchDataMap) {
        Set<Long> reportIds = reportBatchDataMap.getReportDataReportIds();
        if (reportIds.isEmpty()) {
            return;
        }
        // 辅助资料
        String ids = reportIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        String sql = String.format("select fid,freportdataid,fbdtype,fcontent from t_fpm_report_auxiliary where fid in (%s)", ids);
        DataSet dataSet = DB.queryDataSet("queryReportAuxiliary", DBRouteConst.TMC, sql);
        try {
            for (Long reportId : reportIds) {
                DataSet dsCopy = dataSet.copy();
                DataSet dsReport = dsCopy.filter("fid = " + reportId);
                try {
                    Map<Long, Map<Long, String>> reportDataAuxMap = new HashMap<>(8);
                    for (Row row : dsReport) {
                        Long reportDataId = row.getLong("freportdataid");
                        Map<Long, String> auxValMap = reportDataAuxMap.computeIfAbsent(reportDataId, d -> new HashMap<>(8));
                        // A later row with the same report-data id and fbdtype replaces the
                        // earlier content.
                        auxValMap.put(row.getLong("fbdtype"), row.getString("fcontent"));
                    }
                    // The data map exists because reportIds came from the DTO's own registered
                    // entries.
                    reportBatchDataMap.getReportDataMap(reportId).setReportDataAuxMap(reportDataAuxMap);
                } finally {
                    DataSetUtil.closeDataSet(dsCopy, dsReport);
                }
            }
        } finally {
            DataSetUtil.closeDataSet(dataSet);
        }
    }


    /**
     * Loads the saved row-to-source links for all reports at once and gives each report a map from
     * main-dimension data id to its source document ids.
     */
    private static void putReportSourceEntryMap(ReportBatchDataMapDTO reportBatchDataMap) {
        Set<Long> reportIds = reportBatchDataMap.getReportDataReportIds();
        if (reportIds.isEmpty()) {
            return;
        }
        String ids = reportIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        String sql = String.format("select fid,fmaindimdataid,fsourcedocid from t_fpm_rowdataid_save where fid in (%s)", ids);
        DataSet dataSet = DB.queryDataSet("queryReportSourceId", DBRouteConst.TMC, sql);
        try {
            for (Long reportId : reportIds) {
                DataSet dsCopy = dataSet.copy();
                DataSet dsReport = dsCopy.filter("fid = " + reportId);
                try {
                    Map<Long, List<Long>> sourceIdMap = new HashMap<>(8);
                    for (Row row : dsReport) {
                        Long reportDataId = row.getLong("fmaindimdataid");
                        List<Long> sourceIds = sourceIdMap.computeIfAbsent(reportDataId, d -> new ArrayList<>(8));
                        // A list, not a set, so repeated source ids are kept in row order.
                        sourceIds.add(row.getLong("fsourcedocid"));
                    }
                    reportBatchDataMap.getReportDataMap(reportId).setReportDataSourceIdMap(sourceIdMap);
                } finally {
                    DataSetUtil.closeDataSet(dsCopy, dsReport);
                }
            }
        } finally {
            DataSetUtil.closeDataSet(dataSet);
        }
    }


    /**
     * Queries main and detail entry rows for the reports, splitting the ids into lists with
     * ListUtils.splitList. Each list gets one pair of queries, and each report gets its own sorted
     * pair of DataSets.
     */
    private static void putMainAndDetailEntryDataSet(ReportBatchDataMapDTO reportBatchDataMap) {
        Set<Long> reportIds = reportBatchDataMap.getReportDataReportIds();
        if (reportIds.isEmpty()) {
            return;
        }
        DataSet dsMainEntry = null;
        DataSet dsDetailEntry = null;
        List<List<Long>> splitList = ListUtils.splitList(new ArrayList<>(reportIds), 5);
        for (List<Long> reportIdList : splitList) {
            try {
                Map<String, Set<String>> entryPropMap = FpmHelper.getEntryPropertyS("fpm_report", Arrays.asList("maindimentry", "detailentry"));
                // 读取分录字段
                Set<String> entryPropertySet = entryPropMap.get("maindimentry");
                // Adds the fields the steps below depend on: the entry id used for sorting, the
                // header id used for filtering and sourceid_tag.
                entryPropertySet.add("maindimentry.id");
                entryPropertySet.add("id");
                entryPropertySet.add("maindimentry.sourceid_tag");
                QFilter qFilter = new QFilter("id", "in", reportIdList);
                dsMainEntry = QueryServiceHelper.queryDataSet("report.queryMainData", "fpm_report", String.join(",", entryPropertySet), qFilter.toArray(), null);
                Set<String> detailEntryPropertySet = entryPropMap.get("detailentry");
                // The header id is needed to filter detail rows per report.
                detailEntryPropertySet.add("id");
                dsDetailEntry = QueryServiceHelper.queryDataSet("report.queryDetailData", "fpm_report", String.join(",", detailEntryPropertySet), qFilter.toArray(), null);
                for (Long reportId : reportIdList) {
                    DataSet dsMainCopy = dsMainEntry.copy();
                    DataSet dsDetailCopy = dsDetailEntry.copy();
                    // Each report gets its own copies, because filtering and later reading consume
                    // a DataSet.
                    DataSet dsMainEntryData = dsMainCopy.filter("id = " + reportId);
                    DataSet detailEntryData = dsDetailCopy.filter("id = " + reportId);
                    try {
                        // The ordered DataSets are handed to the holder and stay open past this
                        // method. Only the intermediate copies, filters and the raw queries are closed
                        // here.
                        DataSet mainEntryDataSet = dsMainEntryData.orderBy(new String[]{"maindimentry.id"});
                        // Detail rows are sorted by their maindimdataid column. The pair is stored
                        // main first, detail second.
                        DataSet detailEntryDataSet = detailEntryData.orderBy(new String[]{"detailentry.maindimdataid"});
                        reportBatchDataMap.getReportDataMap(reportId).setDataSets(new DataSet[]{mainEntryDataSet, detailEntryDataSet});
                    } finally {
                        DataSetUtil.closeDataSet(dsMainCopy, dsDetailCopy, dsMainEntryData, detailEntryData);
                    }
                }
            } finally {
                // Closes this list's raw query results before the variables are reassigned for the
                // next list.
                DataSetUtil.closeDataSet(dsMainEntry, dsDetailEntry);
            }
        }
    }

    /**
     * Attaches to each report the detail mapping and detail dimensions of its system, fetched once
     * for all distinct systems.
     */
    private static void putDetailMapping(ReportBatchDataMapDTO reportBatchDataMap) {
        Map<Long, ReportBatchDataMapDTO.ReportDataMap> reportDataMap = reportBatchDataMap.getReportDataMap();
        if (reportDataMap.isEmpty()) {
            return;
        }
        // 涉及的预算体系
        Set<Long> systemIds = reportDataMap.values().stream().map(ReportBatchDataMapDTO.ReportDataMap::getSystemId).collect(Collectors.toSet());
        // One call covers every system; a report whose system has no mapping gets null.
        Map<Long, Map<String, String>> detailMappingMap = DimensionMappingHelper.getReportPlanDetailMappingWithEntrys(systemIds);
        List<Dimension> detailDimList = new DetailPlanFieldsRepository().queryDetailDimenBySystemId(systemIds);
        // Detail dimensions are grouped by system id, so a system with none leaves the report's
        // list null.
        Map<Long, List<Dimension>> dimensionMap = detailDimList.stream().collect(Collectors.groupingBy(Dimension::getSystemId));
        for (Map.Entry<Long, ReportBatchDataMapDTO.ReportDataMap> entry : reportDataMap.entrySet()) {
            ReportBatchDataMapDTO.ReportDataMap dataMap = entry.getValue();
            Long systemId = dataMap.getSystemId();
            dataMap.setDetailMapping(detailMappingMap.get(systemId));
            dataMap.setDetailDimList(dimensionMap.get(systemId));
        }
    }



    /**
     * Builds, for each report, the rate from each currency-range member's currency to its system
     * currency. Missing rates are gathered and reported together at the end.
     */
    private static void putExchangeRateMap(ReportBatchDataMapDTO reportBatchDataMap) {
        Set<Long> reportIds = reportBatchDataMap.getReportDataReportIds();
        if (reportIds.isEmpty()) {
            return;
        }
        List<String> errMsg = new ArrayList<>(4);
        String selectFields = String.join(",", "id", "exratetable.id", "exchangeratedate", "currencyrange.fbasedataid.id", "currencyrange.fbasedataid.sourceid");
        // The query returns one row per currency-range member per report, each repeating the
        // report's rate table and rate date.
        DynamicObjectCollection currencyRangeColl = QueryServiceHelper.query("fpm_report", selectFields,  new QFilter("id", "in", reportIds).toArray());
        Map<Long, List<DynamicObject>> currencyRangeMap = currencyRangeColl.stream().collect(Collectors.groupingBy(d -> d.getLong("id")));
        for (Map.Entry<Long, List<DynamicObject>> entry : currencyRangeMap.entrySet()) {
            List<DynamicObject> currencyRanges = entry.getValue();
            if (EmptyUtil.isEmpty(currencyRanges)) {
                // 单据未获取汇率时，不作处理
                continue;
            }
            Long reportId = entry.getKey();
            // Needs the system stored by putReportPeriodType, which must already have run.
            FundPlanSystem fundPlanSystem = reportBatchDataMap.getReportSystemMap(reportId);
            Long targetCurrencyId = fundPlanSystem.getCurrencyId();
            Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(currencyRanges.size());
            for (DynamicObject currencyRange : currencyRanges) {
                long exchangeRateTableId = currencyRange.getLong("exratetable.id");
                Date exchangeRateDate = currencyRange.getDate("exchangeratedate");
                // The sourceid of the range member is the currency it stands for, and it is
                // compared against the system currency.
                long sourceCurrencyId = currencyRange.getLong("currencyrange.fbasedataid.sourceid");
                BigDecimal exchangeRate;
                // Equal currencies use a rate of 1 without a lookup. Otherwise the rate comes from
                // the report's rate table at its rate date.
                if (sourceCurrencyId != targetCurrencyId) {
                    // 预算体系货币 与 币种范围成员货币 不相等 查汇率 相等汇率为1
                    exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sourceCurrencyId, targetCurrencyId, exchangeRateDate);
                    // A missing rate adds a message naming both currencies and skips only that
                    // member, so every missing pair in the batch ends up in one error.
                    if (exchangeRate == null) {
                        Map<Object, DynamicObject> currencyMap = TmcDataServiceHelper.loadFromCache("bd_currency", "name", new QFilter("id", "in", Arrays.asList(targetCurrencyId, sourceCurrencyId)).toArray());
                        errMsg.add(String.format(ResManager.loadKDString("%1$s和%2$s币种之间缺少转换汇率，请先进行维护。", "ReportPoConverter_1", "tmc-fpm-business", new Object[0]), currencyMap.get(sourceCurrencyId).getString("name"), currencyMap.get(targetCurrencyId).getString("name")));
                        continue;
                    }
                } else {
                    exchangeRate = BigDecimal.ONE;
                }
                // Keyed by the currency-range member id, not by the currency id.
                exchangeRateMap.put(currencyRange.getLong("currencyrange.fbasedataid.id"), exchangeRate);
            }
            reportBatchDataMap.getReportDataMap(reportId).setExchangeRateMap(exchangeRateMap);
        }
        // Reports handled before the failure already have their maps set when the combined message
        // is thrown as a KDBizException, one line per missing pair.
        if (errMsg.size() > 0) {
            throw new KDBizException(String.join("\n", errMsg));
        }
    }


}

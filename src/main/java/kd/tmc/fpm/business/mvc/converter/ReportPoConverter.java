/*
 * Converts the financial-plan report between its domain model (Report, ReportData, ReportPrepare)
 * and the platform's DynamicObject records. Writing goes through batchConvertToReportPo: it loads
 * every referenced record kind once for all reports, fills the header fields, then syncs the
 * main-dimension, detail, auxiliary and source-document entries row by row through rDConvToEntry.
 * Reading goes through convertToReport: it builds the header, resolves org and period members,
 * then walks the main and detail entry data sets in step to rebuild each ReportData's
 * index-aligned dimension and value lists. convertToSimpleReport and convertToReportHead build
 * lighter reports with no data rows. getDimMap stores custom-dimension ids in a thread-local,
 * which convertToReport clears in its finally block.
 */
package kd.tmc.fpm.business.mvc.converter;

import com.google.common.base.Functions;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FixedFrequencyType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportDataType;
import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportPreCloseType;
import kd.tmc.fpm.business.domain.enums.ReportPreRateDateType;
import kd.tmc.fpm.business.domain.enums.ReportPreStartType;
import kd.tmc.fpm.business.domain.enums.ReportPreSubLevel;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.CustomDimThreadLocalHelper;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IBodySystemRepository;
import kd.tmc.fpm.business.mvc.repository.IDimMemberRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.impl.BodySystemRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DetailPlanFieldsRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimMemberRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionMappingHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * All methods are static and keep no per-call state in fields. Shared state is limited to the
 * three mapping tables and the two repository instances declared below; the custom-dimension
 * thread-local is reached only through CustomDimThreadLocalHelper.
 */
public class ReportPoConverter {
    /**
     * Maps each main dimension type number to the property of the main dimension entry that stores
     * its member. Writing reads it through TYPE_MAPPING_MAP in getEntrySignByDimType. Reading does
     * not use it: dealDimMemberDataOfMainDim takes its columns from
     * ReportDataQueryService.MAINDIM_ENTRY_MAPPING_MAP. A dimension type missing here is skipped
     * when rDConvToEntry writes the main entry.
     */
    public static final Map<String, String> MAINDIM_ENTRY_MAPPING_MAP = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            put(DimensionType.ORG.getNumber(), "orgmem");
            put(DimensionType.CURRENCY.getNumber(), "currencymem");
            put(DimensionType.PERIOD.getNumber(), "periodmem");
            put(DimensionType.SUBJECTS.getNumber(), "subjectmem");
            put(DimensionType.COMPANY.getNumber(), "companymem");

            put(DimensionType.SETTLEMENT_TYPE.getNumber(), "settletypemem");
        }
    };

    /**
     * Maps each detail dimension type number to the detail entry column that holds its value.
     * rDConvToEntry writes a detail dimension only when its number is found here (through
     * TYPE_MAPPING_MAP); any other detail type is skipped on save.
     */
    public static final Map<String, String> DETAILDIM_ENTRY_MAPPING_MAP = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), "opusertype");
            put(DetailDimType.COUNTERPARTY_NAME.getNumber(), "opusername");
            put(DetailDimType.BANK_CATE.getNumber(), "bankcate");
            put(DetailDimType.CONTRACT_NO.getNumber(), "contractno");
            put(DetailDimType.CONTRACT_NAME.getNumber(), "contractname");
            put(DetailDimType.PLAN_DATE.getNumber(), "plandate");
            put(DetailDimType.BANK_ACCOUNT.getNumber(), "bankaccount");
            put(DetailDimType.BUSINESS_PARTNER.getNumber(), "businesspartner");
        }
    };

    /**
     * Union of the two tables, so a single lookup by type number finds the entry column for both
     * main and detail dimensions. Detail mappings are put second, so if a number ever appeared in
     * both maps the detail column would win.
     */
    public static final Map<String, String> TYPE_MAPPING_MAP = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            putAll(ReportPoConverter.MAINDIM_ENTRY_MAPPING_MAP);
            putAll(ReportPoConverter.DETAILDIM_ENTRY_MAPPING_MAP);

        }
    };
    /**
     * Shared by setPeriodMemberList, convertToSimpleReport, convertToReportHead and getDimMembers
     * to fetch org and period dimension members by system or org id.
     */
    private static IDimMemberRepository dimMemberRepository = new DimMemberRepository();
    private static IBodySystemRepository bodySystemRepository = new BodySystemRepository();

    /**
     * Copies a report-preparation configuration record into a ReportPrepare. Start and close rules
     * are stored as enum constant names plus a day count, and clock times as seconds since
     * midnight. The record must have a non-null bodysysmanage and orgreporttype, or the getLong
     * calls on them throw NullPointerException.
     */
    public static ReportPrepare convertToReportPrepare(DynamicObject reportPrepare) {
        // 赋值
        ReportPrepare prepare = new ReportPrepare();
        prepare.setSystemId(reportPrepare.getDynamicObject("bodysysmanage").getLong("id"));
        String startDateStr = reportPrepare.getString("declarestartdate");
        int startDay = reportPrepare.getInt("declaredays");
        // Enum.valueOf needs the stored string to match a constant name exactly; an unknown or
        // blank value throws IllegalArgumentException, and a null value throws
        // NullPointerException.
        ReportPreStartType reportPreStartType = ReportPreStartType.valueOf(startDateStr);
        prepare.setStartDateType(reportPreStartType);
        prepare.setStartDateDay(startDay);
        String closeDateStr = reportPrepare.getString("stopreportdate");
        int closeDay = reportPrepare.getInt("stopreportdays");
        ReportPreCloseType reportPreCloseType = ReportPreCloseType.valueOf(closeDateStr);
        prepare.setCloseDateType(reportPreCloseType);
        prepare.setCloseDateDay(closeDay);
        // The stored integer counts seconds since midnight, so 64800 becomes 18:00.
        // LocalTime.ofSecondOfDay throws DateTimeException for values outside 0 to 86399.
        prepare.setCloseTime(LocalTime.ofSecondOfDay(reportPrepare.getInt("defaultstopreptime")));
        boolean isCtrSubLevel = reportPrepare.getBoolean("isaccreportsubdefine");
        prepare.setCtrOrgLevel(isCtrSubLevel);
        // The sub-level rule and its close time are read only when the control flag is set;
        // otherwise they stay unset on the model and the stored fields are ignored.
        if (isCtrSubLevel) {
            prepare.setReportPreSubLevel(ReportPreSubLevel.valueOf(reportPrepare.getString("reportsublevel")));
            prepare.setSubCloseTime(LocalTime.ofSecondOfDay(reportPrepare.getInt("contrlevelstopreptime")));
        }
        prepare.setReportPeriodId(reportPrepare.getDynamicObject("orgreporttype").getLong("id"));
        DynamicObject exchangeRateTable = reportPrepare.getDynamicObject("convexratetable");
        // The exchange-rate table is optional; with no table the id stays unset rather than being
        // forced to zero.
        if(exchangeRateTable != null){
            prepare.setExchangeRateTableId(exchangeRateTable.getLong("id"));
        }
        String rateDateType = reportPrepare.getString("convexratedate");
        // The rate-date rule is optional too: an empty string leaves it unset, while a non-empty
        // string must name a ReportPreRateDateType constant exactly.
        if(!StringUtils.isEmpty(rateDateType)){
            ReportPreRateDateType reportPreRateDateType = ReportPreRateDateType.valueOf(ReportPreRateDateType.class, rateDateType);
            prepare.setRateDateType(reportPreRateDateType);
        }
        // 基础属性赋值
        prepare.setId(reportPrepare.getLong("id"));
        prepare.setNumber(reportPrepare.getString("number"));
        // 报告表固定频率
        prepare.setFixedFrequency(reportPrepare.getBoolean("fixedfrequency"));
        prepare.setFixedFrequencyStartType(ITypeEnum.getByNumber(reportPrepare.getString("fixedfrequencystarttype"), FixedFrequencyType.class));
        prepare.setFixedFrequencyStartDate(reportPrepare.getInt("fixedfrequencystartdate"));
        prepare.setFixedFrequencyEndType(ITypeEnum.getByNumber(reportPrepare.getString("fixedfrequencyendtype"), FixedFrequencyType.class));
        prepare.setFixedFrequencyEndDate(reportPrepare.getInt("fixedfrequencyenddate"));
        int reportPrepareInt = reportPrepare.getInt("fixedfrequencyendtime");
        // A negative stored value means no end time was given, so it falls back to 86399 seconds,
        // the last second of the day (23:59:59). For example, -1 becomes 23:59:59 and 0 stays
        // 00:00.
        if(reportPrepareInt >= 0) {
            prepare.setFixedFrequencyEndTime(LocalTime.ofSecondOfDay(reportPrepareInt));
        } else {
            prepare.setFixedFrequencyEndTime(LocalTime.ofSecondOfDay(86399L));
        }
        return prepare;
    }

    /**
     * model转换为po
     *
     * @param report
     * @param reportPO
     */
    public static void convertToReportPo(Report report, DynamicObject reportPO) {
        // Wraps the single report in a one-entry map so that single and batch saves share the same
        // loading and entry-sync logic.
        HashMap<Report, DynamicObject> reportMap = new HashMap<>(1);
        reportMap.put(report, reportPO);
        batchConvertToReportPo(reportMap);
    }

    /**
     * Runs in two phases. First it gathers ids across all reports and loads each referenced record
     * kind (systems, template backups, templates with parent templates, rate tables, members,
     * orgs) with one query per kind, so the query count does not grow with the number of reports.
     * Then, for each report, it writes the header fields into that report's DynamicObject and
     * syncs its four entry collections. Every report needs a template whose backup record exists,
     * because the currency range is read from it without a null check.
     */
    public static void batchConvertToReportPo(Map<Report, DynamicObject> reportMap) {
        // The trace span is closed by try-with-resources even when loading or conversion throws.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(ReportPoConverter.class.getSimpleName())) {

            span.addTag("batchConvertToReportPo");
            Set<Report> reports = reportMap.keySet();
            // 查询体系
            Set<Long> systemIdSet = reports.stream().map(item -> item.getSystemId()).collect(Collectors.toSet());
            // Loads only the id field; the system record is needed only as a reference value for
            // the bodysys property.
            DynamicObject[] systemArr = TmcDataServiceHelper.load("fpm_bodysysmanage", "id", new QFilter("id", "in", systemIdSet).toArray());
            Map<Long, DynamicObject> systemMap = Arrays.stream(systemArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
            // 查询模板
            Set<Long> templateBakIdSet = reports.stream().map(item -> item.getTemplate().getId()).collect(Collectors.toSet());
            Set<Long> templateIdSet = reports.stream().map(item -> item.getTemplate().getCopyId()).collect(Collectors.toSet());
            Set<Long> parentTemplateIdSet = reports.stream().map(item -> item.getParentTemplateId()).collect(Collectors.toSet());
            // A report's template id points to the template backup record, and its copyId points
            // to the live template. Both are stored on the report (templatebak and template), so
            // both kinds are loaded.
            DynamicObject[] templateBakArr = TmcDataServiceHelper.load(templateBakIdSet.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template_bak"));
            Map<Long, DynamicObject> templateBakMap = Arrays.stream(templateBakArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
            // Live and parent template ids share one load. A report without a parent contributes
            // null to this set; the per-report loop only looks up a parent when the id is
            // non-null.
            Set<Long> templateSet = new HashSet<>(16);
            templateSet.addAll(templateIdSet);
            templateSet.addAll(parentTemplateIdSet);
            DynamicObject[] templateArr = TmcDataServiceHelper.load(templateSet.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));
            Map<Long, DynamicObject> templateMap = Arrays.stream(templateArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));

            // Reports without an exchange-rate table are filtered out, so only real ids reach the
            // query.
            Set<Long> rateIdSet = reports.stream().map(item -> item.getExchangeRateTableId()).filter(Objects::nonNull).collect(Collectors.toSet());
            DynamicObject[] exchangeRateArr = TmcDataServiceHelper.load("bd_exratetable", "id", new QFilter("id", "in", rateIdSet).toArray());
            Map<Long, DynamicObject> exchangeRateMap = Arrays.stream(exchangeRateArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
            // 查询成员
            Set<Long> periodIdSet = reports.stream().map(item -> item.getPeriodMemberList()).flatMap(Collection::stream).map(item -> item.getId()).collect(Collectors.toSet());
            Set<Long> referencePeriodIdSet = reports.stream().filter(item -> item.getReferencePeriodMember() != null).map(item -> item.getReferencePeriodMember().getId()).collect(Collectors.toSet());
            Set<Long> orgIdSet = reports.stream().map(item -> item.getCompanyMemberList()).flatMap(Collection::stream).map(item -> item.getId()).collect(Collectors.toSet());
            Set<Long> memberIdSet = new HashSet<>(16);
            memberIdSet.addAll(periodIdSet);
            memberIdSet.addAll(referencePeriodIdSet);
            memberIdSet.addAll(orgIdSet);
            // Period, reference-period and org members are loaded in a single query. startdate is
            // included because the period members are later sorted by it; the other fields are not
            // needed for reference properties.
            DynamicObject[] memberArr = TmcDataServiceHelper.load("fpm_member", "id,startdate", new QFilter("id", "in", memberIdSet).toArray());
            Map<Long, DynamicObject> memberMap = Arrays.stream(memberArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
            // 查询组织
            Set<Long> orgSourceIdSet = reports.stream().map(item -> item.getCompanyMemberList()).flatMap(Collection::stream).map(item -> item.getSourceId()).collect(Collectors.toSet());
            DynamicObject[] orgArr = TmcDataServiceHelper.load("bos_org", "id", new QFilter("id", "in", orgSourceIdSet).toArray());
            Map<Long, DynamicObject> orgMap = Arrays.stream(orgArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
            for (Iterator<Map.Entry<Report, DynamicObject>> iterator = reportMap.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Report, DynamicObject> next = iterator.next();
                Report report = next.getKey();
                DynamicObject reportPO = next.getValue();

                DynamicObject system = systemMap.get(report.getSystemId());
                // This is the template backup record; its currencymember multi-select supplies the
                // report's currency range. A missing backup would throw NullPointerException on
                // the next line.
                DynamicObject template = templateBakMap.get(report.getTemplate().getId());
                // 保存币种字段
                DynamicObjectCollection currencyMemberArr = template.getDynamicObjectCollection("currencymember");
                List<DynamicObject> currencyMemberList = currencyMemberArr.stream().map(item -> item.getDynamicObject("fbasedataid")).collect(Collectors.toList());
                // Builds a multi-value collection for the currencyrange property from the
                // template's currency base data, replacing whatever range the report held before.
                DynamicObjectCollection currMemList = TmcDataServiceHelper.generateMultiPropValue(reportPO, "currencyrange", currencyMemberList.toArray(new DynamicObject[0]));
                // 赋值
                reportPO.set("id", report.getId());
                reportPO.set("bodysys", system);
                reportPO.set("name", report.getName());

                reportPO.set("currencyrange", currMemList);
                reportPO.set("declaredeadline", report.getCloseDate());
                reportPO.set("declarestartdate", report.getStartDate());
                reportPO.set("initflag", report.getInitFlag());
                reportPO.set("attachinfo", report.getAttachId());
                if (report.getReportPlanType() != null) {
                    reportPO.set("reportplantype", report.getReportPlanType().getNumber());
                }
                //变更状态
                if (report.getChangeStatus() != null) {
                    // Domain and persistence change-status enums are matched by constant name, so
                    // both must declare the same names. A report without a status is stored as
                    // UNCHANGE, never left empty.
                    reportPO.set("changestatus", ReportPlanChangeStatusEnum.valueOf(report.getChangeStatus().name()).getValue());
                } else {
                    reportPO.set("changestatus", ReportPlanChangeStatusEnum.UNCHANGE.getValue());
                }

                // 报告状态
                ReportStatus reportStatus = report.getReportStatus();
                if (reportStatus != null) {
                    reportPO.set("planstatus", reportStatus.getVal());
                }

                // For sum reports the sumentry rows are rebuilt from scratch: clearing first means
                // child reports no longer in the record list also disappear from the stored entry.
                if (report instanceof SumPlanReport) {
                    reportPO.set("isinneroffset", ((SumPlanReport) report).isInnerOffset());
                    List<SumPlanReport.SunReportSumRecord> sunReportSumRecordList = ((SumPlanReport) report).getSunReportSumRecordList();
                    DynamicObjectCollection sumEntryColl = reportPO.getDynamicObjectCollection("sumentry");
                    sumEntryColl.clear();
                    for (SumPlanReport.SunReportSumRecord sunReportSumRecord : sunReportSumRecordList) {
                        DynamicObject dynamicObject = sumEntryColl.addNew();
                        dynamicObject.set("sumorgreportid", sunReportSumRecord.getSunReportId());
                        dynamicObject.set("sumstatus", sunReportSumRecord.getSumStatus().getNumber());
                    }
                }
                Long exchangeRateTableId = report.getExchangeRateTableId();
                // The rate table and rate date are written only when a table id is set; with no
                // table the properties keep whatever the record already held.
                if(exchangeRateTableId != null){
                    DynamicObject exchangeRate = exchangeRateMap.get(exchangeRateTableId);
                    reportPO.set("exratetable", exchangeRate);
                    reportPO.set("exchangeratedate", report.getExchangeRateDate());
                }
                ReportProcessStatus processStatus = report.getProcessStatus();
                // Only the three known process states map to bill statuses; a null or other state
                // leaves billstatus unchanged on the record.
                if (processStatus == ReportProcessStatus.SAVE) {
                    reportPO.set("billstatus", BillStatusEnum.SAVE.getValue());
                } else if (processStatus == ReportProcessStatus.SUBMIT) {
                    reportPO.set("billstatus", BillStatusEnum.SUBMIT.getValue());
                } else if (processStatus == ReportProcessStatus.AUDIT) {
                    reportPO.set("billstatus", BillStatusEnum.AUDIT.getValue());
                }

                // 获取周期
                if (!CollectionUtils.isEmpty(report.getPeriodMemberList())) {
                    List<Long> periodMemberIdList = report.getPeriodMemberList().stream().map(i -> i.getId()).collect(Collectors.toList());
                    List<DynamicObject> periodMemberList = Arrays.stream(memberArr).filter(item -> periodMemberIdList.contains(item.getLong("id"))).collect(Collectors.toList());
                    periodMemberList = periodMemberList.stream().sorted(new Comparator<DynamicObject>() {
                        @Override
                        public int compare(DynamicObject o1, DynamicObject o2) {
                            return o1.getDate("startdate").compareTo(o2.getDate("startdate"));
                        }
                    }).collect(Collectors.toList());
                    reportPO.set("reportperiod", periodMemberList.get(0));
                    reportPO.set("rollnum", periodMemberList.size());
                    DynamicObjectCollection reportPeriodList = TmcDataServiceHelper.generateMultiPropValue(reportPO, "periodlist", periodMemberList.toArray(new DynamicObject[0]));
                    reportPO.set("periodlist", reportPeriodList);
                }
                // 赋值参照期间
                if (report.getReferencePeriodMember() != null) {
                    reportPO.set("referenceperiod", memberMap.get(report.getReferencePeriodMember().getId()));
                }
                // The first company member is treated as the reporting org: its member record
                // fills reportorg and its source org fills company.
                if(!CollectionUtils.isEmpty(report.getCompanyMemberList())){
                    DynamicObject orgMember = memberMap.get(report.getCompanyMemberList().get(0).getId());
                    reportPO.set("reportorg", orgMember);
                    DynamicObject org = orgMap.get(report.getCompanyMemberList().get(0).getSourceId());
                    reportPO.set("company", org);
                }

                DynamicObject templateCopy = templateMap.get(report.getTemplate().getCopyId());
                reportPO.set("template", templateCopy);
                reportPO.set("templatebak", template);

                if (report.getParentTemplateId() != null) {
                    DynamicObject parentTemplate = templateMap.get(report.getParentTemplateId());
                    reportPO.set("parenttemplate", parentTemplate);
                }
                // 子表注入
                List<ReportData> reportDataList = report.getReportDataList();
                DynamicObjectCollection mainDimDataEntrys = reportPO.getDynamicObjectCollection("maindimentry");
                DynamicObjectCollection detailDataEntrys = reportPO.getDynamicObjectCollection("detailentry");
                DynamicObjectCollection auxEntrys = reportPO.getDynamicObjectCollection("auxentry");
                DynamicObjectCollection sourceIdSaveEntrys = reportPO.getDynamicObjectCollection("sourceidentry");
                if (!CollectionUtils.isEmpty(reportDataList)) {
                    Set<Long> idList = reportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
                    // 需要删除的数据列表
                    List<DynamicObject> notInDbDataList = mainDimDataEntrys.stream().filter(item -> !idList.contains(item.getLong("id"))).collect(Collectors.toList());
                    List<DynamicObject> notInDbDetailDataList = detailDataEntrys.stream().filter(item -> !idList.contains(item.getLong("maindimdataid"))).collect(Collectors.toList());
                    List<DynamicObject> notInDbAuxDataList = auxEntrys.stream().filter(item -> !idList.contains(item.getLong("aux_reportdataid"))).collect(Collectors.toList());
                    List<DynamicObject> notInDbSourceDataList = sourceIdSaveEntrys.stream().filter(item -> !idList.contains(item.getLong("rdi_reportdataid"))).collect(Collectors.toList());
                    // Index of kept main rows by id, so existing data is updated rather than
                    // duplicated.
                    Map<Long, DynamicObject> dbDataMap = mainDimDataEntrys.stream().filter(item -> idList.contains(item.getLong("id")))
                            .collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
                    // Detail rows are keyed by the main row they belong to. Collectors.toMap
                    // throws IllegalStateException if two detail rows share one maindimdataid, so
                    // each main row must have at most one detail row.
                    Map<Long, DynamicObject> dbDetialDataMap = detailDataEntrys.stream().filter(item -> idList.contains(item.getLong("maindimdataid")))
                            .collect(Collectors.toMap(item -> item.getLong("maindimdataid"), Function.identity()));
                    // Auxiliary rows grouped first by report data id, then by the auxiliary type's
                    // primary key, letting rDConvToEntry find the row to update for a given type.
                    // Each row needs a non-null aux_bdtype for this to work.
                    Map<Long, Map<Long, DynamicObject>> auxReportDataMapMap = auxEntrys.stream()
                            .collect(Collectors.groupingBy(d -> d.getLong("aux_reportdataid"),
                                    Collectors.toMap(d -> (Long) d.getDynamicObject("aux_bdtype").getPkValue(), Function.identity())));

                    // Removal happens after the index maps are built; the maps only reference kept
                    // rows, because their ids are in idList.
                    mainDimDataEntrys.removeAll(notInDbDataList);
                    detailDataEntrys.removeAll(notInDbDetailDataList);
                    auxEntrys.removeAll(notInDbAuxDataList);
                    sourceIdSaveEntrys.removeAll(notInDbSourceDataList);

                    ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
                    // Tells fillCustomDimVal which storage slot each custom dimension of this
                    // system uses on the main entry.
                    Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(report.getSystemId());

                    // All missing ids are reserved with one DB.genGlobalLongIds call and handed
                    // out in order. For example, five data rows with two null ids reserve two ids;
                    // the first new row takes the first id and the second takes the second.
                    int count = (int) reportDataList.stream().filter(o -> o.getId() == null).count();
                    long[] newReportDataIdArr = DB.genGlobalLongIds(count);
                    LinkedList<Long> newReportDataIdList = new LinkedList<>();
                    for (long id : newReportDataIdArr) {
                        newReportDataIdList.add(id);
                    }
                    for (ReportData reportData : reportDataList) {
                        // 如果没有脏数据， 不保存
                        if (reportData.isDirty() != null && !reportData.isDirty()) {
                            continue;
                        }
                        DynamicObject mainDimEntry = null;
                        Long reportDataId = reportData.getId();
                        if (reportDataId != null) {
                            mainDimEntry = dbDataMap.get(reportDataId);
                        }
                        // A new main row is added when the data has no id or its id is not yet in
                        // the record. In the second case the existing id is kept, so ids assigned
                        // earlier survive the first save.
                        if (mainDimEntry == null) {
                            mainDimEntry = mainDimDataEntrys.addNew();
                            mainDimEntry.set("id", reportDataId != null ? reportDataId : newReportDataIdList.poll());
                        }
                        // For new data the id is null; HashMap.get(null) returns null here, so a
                        // fresh detail row is added.
                        DynamicObject detailEntry = dbDetialDataMap.get(reportDataId);
                        if (detailEntry == null) {
                            detailEntry = detailDataEntrys.addNew();
                        }
                        //辅助分类赋值
                        Map<Long, DynamicObject> auxMap = null;
                        if (auxReportDataMapMap.containsKey(reportDataId)) {
                            auxMap = auxReportDataMapMap.get(reportDataId);
                        }
                        ReportPoConverter.rDConvToEntry(report.getSystemId(), reportData, mainDimEntry, detailEntry, auxMap, auxEntrys, sourceIdSaveEntrys, customDimSeqMap);
                    }
                } else {
                    // With no report data every main dimension row is cleared; this branch does
                    // not change the detail, auxiliary or source entries.
                    mainDimDataEntrys.clear();
                }
            }
        }
    }

    /**
     * po转换为model
     *
     * @param reportDO
     * @return
     */
    public static Report convertToReport(DynamicObject reportDO, ReportTemplate reportTemplate, DynamicObject fundSystemDy) {
        try {
            String reportPlanType = reportDO.getString("reportplantype");
            List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
            // Detail dimensions are keyed by detail type number; if a type occurs twice the first
            // one is kept.
            Map<String, TemplateDim> templateDetailDimMap = allTemplateDim.stream().
                    filter(item -> item.getDimType() == DimensionType.DETAILDIM).
                    collect(Collectors.toMap(o -> o.getDetailDimType().getNumber(), Functions.identity(), (a, b) -> a));
            // Main dimensions are grouped rather than keyed, because one type (such as custom) can
            // appear several times in a template.
            Map<String, List<TemplateDim>> templateMainDimMap = allTemplateDim.stream().
                    filter(item -> item.getDimType() != DimensionType.DETAILDIM).
                    collect(Collectors.groupingBy(o -> o.getDimType().getNumber()));
            boolean isSumPlan = ReportPlanTypeEnum.isSumPlan(reportPlanType);
            Report report = isSumPlan ? new SumPlanReport() : new Report();
            report.setId(reportDO.getLong("id"));
            report.setName(reportDO.getString("name"));
            report.setNumber(reportDO.getString("billno"));
            report.setSystemId(reportDO.getLong("bodysys.id"));
            report.setTemplate(reportTemplate);
            report.setExchangeRateTableId(reportDO.getLong("exratetable.id"));
            report.setExchangeRateDate(reportDO.getDate("exchangeratedate"));
            // The attachment's primary key is converted via its string form to a Long; a report
            // without an attachment gets null.
            Long attachId = Optional.ofNullable(reportDO.getDynamicObject("attachinfo"))
                    .map(o -> Long.valueOf(o.getPkValue().toString())).orElseGet(() -> null);
            report.setAttachId(attachId);
            report.setInformantErId(reportDO.getLong("informant.id"));
            report.setInformanStr(reportDO.getString("informant.name"));
            // changestatus is read only when the loaded record contains that property, so partial
            // loads without it leave the status unset.
            if (reportDO.containsProperty("changestatus")) {
                report.setChangeStatus(ReportPlanChangeStatus.getByVal(reportDO.getString("changestatus")));
            }
            if (!StringUtils.isEmpty(reportPlanType)) {
                report.setReportPlanType(ITypeEnum.getByNumber(reportPlanType, ReportPlanType.class));
            }
            if (isSumPlan) {
                SumPlanReport sumPlanReport = (SumPlanReport) report;
                sumPlanReport.setInnerOffset(reportDO.getBoolean("isinneroffset"));
                sumPlanReport.setSunReportSumRecordList(getSunReportSumRecordList(reportDO));
            }

            DynamicObjectCollection entryEntity = fundSystemDy.getDynamicObjectCollection("applyrereportentry");
            // Picks the fund-system period entry whose report type matches the report period's
            // report type. findFirst().get() throws NoSuchElementException when the fund system
            // has no matching entry.
            DynamicObject entry = entryEntity.stream().filter(item -> item.getDynamicObject("rerporttype").getPkValue().equals(reportDO.getLong("reportperiod.reporttype.id"))).findFirst().get();

            ReportPeriodType reportPeriodType = getReportPeriodType(entry);
            report.setReportPeriodType(reportPeriodType);
            // 报告计划期限
            report.setStartDate(reportDO.getDate("declarestartdate"));
            report.setCloseDate(reportDO.getDate("declaredeadline"));
            report.setInitFlag(reportDO.getBoolean("initflag"));
            report.setReportStatus(ReportStatus.getByVal(reportDO.getString("planstatus")));
            setProcessStatus(reportDO, report);
            if (EmptyUtil.isNoEmpty(reportDO.getLong("summaryconfigsnp"))) {
                report.setSumParamConfigSnapshotId(reportDO.getLong("summaryconfigsnp"));
            }
            report.setZeroReport(reportDO.getBoolean("zeroreport"));
            // With a parent template, its amount unit is written onto the passed-in template, so
            // later amount handling uses the parent's unit.
            if (reportDO.get("parenttemplate") != null) {
                report.setParentTemplateId(reportDO.getLong("parenttemplate.id"));
                reportTemplate.setAmountUnit(AmountUnit.getByNumber(reportDO.getString("parenttemplate.amountunit")));
            }
            // 以上都算简单赋值
            List<OrgMember> finalOrgMemberList = getFinalOrgMemberList(reportDO, reportTemplate, report);
            report.setCompanyMemberList(finalOrgMemberList);
            TemplateDim companyTemplateDim = allTemplateDim.stream().filter(item -> DimensionType.ORG == item.getDimType()).findFirst().get();
            companyTemplateDim.setMemberScope(finalOrgMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));

            setPeriodMemberList(reportDO, report, entryEntity, entry, reportPeriodType);
            List<PeriodMember> periodMemList = report.getPeriodMemberList();
            // Detail dimension definitions for the system, used by dealDimMemberDataOfDetailDim to
            // find each detail dimension's member type.
            List<Dimension> detailDimList = new DetailPlanFieldsRepository().queryDetailDimenBySystemId(Collections.singleton(reportDO.getLong("bodysys.id")));

            TemplateDim periodTemplateDim = allTemplateDim.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get();
            periodTemplateDim.setMemberScope(periodMemList.stream().map(DimMember::getId).collect(Collectors.toList()));

            List<ReportData> reportDataList = new LinkedList<>();
            // For summary templates this call also fills the custom-dimension thread-local that
            // dealCustomMember reads, so it must run before the row loop.
            Map<String, Long> dimMap = getDimMap(reportTemplate, isSumPlan);
            Map<Long, Map<Long, String>> reportDataAuxMap = getReportDataAuxMap(reportDO);
            boolean detail = reportTemplate.getTemplateType().isDetail();
            // 这里查询来源列表
            DynamicObjectCollection sourceIdSaveEntryCol = reportDO.getDynamicObjectCollection("sourceidentry");
            Map<Long, List<DynamicObject>> sourceIdMap = sourceIdSaveEntryCol.stream().filter(Objects::nonNull)
                    .collect(Collectors.groupingBy(o -> o.getLong("rdi_reportdataid")));
            // The main rows are sorted by main entry id and the detail rows by maindimdataid, and
            // the loop advances both together. Row i of one set is therefore paired with row i of
            // the other, which assumes every main row has exactly one detail row.
            DataSet[] dataSets = getMainAndDetailEntryDataSet(report.getId());
            DataSet mainEntryDataSet = dataSets[0];
            DataSet detailEntryDataSet = dataSets[1];
            Map<String, String> reportPlanDetailMappingWithEntry = DimensionMappingHelper.getReportPlanDetailMappingWithEntry(reportTemplate.getSystemId());
            try {
                while (mainEntryDataSet.hasNext()) {
                    Row rowData = mainEntryDataSet.next();
                    Row detailData = detailEntryDataSet.next();
                    Long rDId = rowData.getLong("maindimentry.id");
                    // Rows with no main entry id, or an id of zero, carry no data and are skipped;
                    // the detail cursor has still moved on.
                    if (rDId == null || rDId.equals(0L)) {
                        continue;
                    }
                    ReportData reportData = getReportData(report, sourceIdMap, rowData, detailData, rDId);
                    List<TemplateDim> dimList = new ArrayList<>(16);
                    List<Object> dimValList = new ArrayList<>(16);
                    dealDimMemberDataOfMainDim(rowData, dimList, dimMap, templateMainDimMap, dimValList, reportTemplate);

                    // For non-detail templates the auxiliary flag is first derived from the row's
                    // dimensions; it is forced to true below when stored auxiliary values exist.
                    if (!detail) {
                        reportData.setAuxiliaryInfo(ReportHelper.isAuxiliaryInfo(dimList, allTemplateDim));
                    }

                    // Detail dimensions are appended after the main ones, keeping dimList and
                    // dimValList index-aligned for rDConvToEntry and metric calculation.
                    dealDimMemberDataOfDetailDim(detailData, dimList, dimMap, templateDetailDimMap, dimValList, reportTemplate, detailDimList, reportPlanDetailMappingWithEntry);

                    reportData.setDimValList(dimValList);
                    String amountUnitStr = rowData.getString("maindimentry.amountunit");
                    if (!StringUtils.isEmpty(amountUnitStr)) {
                        reportData.setAmountUnit(AmountUnit.getByNumber(amountUnitStr));
                    }
                    if (reportDataAuxMap.containsKey(reportData.getId())) {
                        reportData.setAuxiliaryValMap(reportDataAuxMap.get(reportData.getId()));
                        reportData.setAuxiliaryInfo(true);
                    }
                    //有了维度后才能赋值
                    reportData.setDimList(dimList);
                    reportDataList.add(reportData);
                    // Metric values are filled only after the row's dimensions and values are set,
                    // because they are derived per report from this data.
                    MetricValueUtils.fillMetricValMap(reportData, report);
                }
            } finally {
                // 关闭
                IOUtils.closeAllQuietly(mainEntryDataSet, detailEntryDataSet);
            }
            report.setReportDataList(reportDataList);
            //币种转换的汇率获取
            Map<Object, BigDecimal> exchangeRateMap = getExchangeRateMap(reportDO, fundSystemDy, report);
            if(exchangeRateMap.size() > 0){
                report.setExchangeRateMap(exchangeRateMap);
            }
            return report;
        } finally {
            CustomDimThreadLocalHelper.clean();
        }

    }

    /**
     * Rebuilds the report's period list from the stored periodlist ids. Stored ids that no longer
     * exist in fpm_member are dropped. The rest are matched against the system's period members
     * from the repository, expanded to all descendants for any period type other than YEAR.
     * Matches are sorted by start date. For a monthly report storing three months, the repository
     * members are expanded and exactly those three months are kept in date order.
     */
    private static void setPeriodMemberList(DynamicObject reportDO, Report report, DynamicObjectCollection entryEntity, DynamicObject entry, ReportPeriodType reportPeriodType) {
        DynamicObjectCollection periodObjColl = reportDO.getDynamicObjectCollection("periodlist");
        List<Object> periodObjArr = periodObjColl.stream().map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());
        // queryPrimaryKeys returns only ids that still exist, so deleted period members drop out
        // of the report.
        Set<Object> periodIdSet = new HashSet<>(QueryServiceHelper.queryPrimaryKeys("fpm_member", new QFilter("id", "in", periodObjArr).toArray(), null, -1));
        List<DimMember> dimMemberOrgS = dimMemberRepository.getPeriodDimMembers(Collections.singletonList(report.getSystemId())).get(report.getSystemId());
        List<DimMember> dimMembers = new ArrayList<>(dimMemberOrgS);
        if (reportPeriodType.getPeriodType() != PeriodType.YEAR) {
            dimMembers = dimMembers.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).collect(Collectors.toList());
        }
        List<PeriodMember> periodMemList = dimMembers.stream().filter(item -> periodIdSet.contains(item.getId())).map(item -> (PeriodMember) item).sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
        report.setPeriodMemberList(periodMemList);
        // 设置参照周期
        DynamicObject referencePeriodObj = reportDO.getDynamicObject("referenceperiod");
        // The reference period may sit at any level, so the repository members and all their
        // descendants are searched together. get() throws NoSuchElementException if the stored
        // reference period is not found among them.
        if (referencePeriodObj != null) {
            List<DimMember> childrenS = dimMemberOrgS.stream().map(DimMember::getAllChildMember)
                    .flatMap(Collection::stream).collect(Collectors.toList());
            dimMemberOrgS.addAll(childrenS);
            PeriodMember periodMember = (PeriodMember) dimMemberOrgS.stream().filter(item -> item.getId().equals(referencePeriodObj.get("id"))).findFirst().get();
            report.setReferencePeriodMember(periodMember);
            // The reference period's type comes from the fund-system entry matching the reference
            // member's own period type, which can differ from the report's type.
            ReportPeriodType referencePeriodType = getReportPeriodType(entryEntity, entry, periodMember);
            report.setReferencePeriodType(referencePeriodType);
        }
    }

    /**
     * Maps the stored bill status to a process status; any other or empty value leaves the process
     * status null.
     */
    private static void setProcessStatus(DynamicObject reportDO, Report report) {
        String status = reportDO.getString("billstatus");

        if (BillStatusEnum.SAVE.getValue().equals(status)) {
            report.setProcessStatus(ReportProcessStatus.SAVE);
        } else if (BillStatusEnum.SUBMIT.getValue().equals(status)) {
            report.setProcessStatus(ReportProcessStatus.SUBMIT);
        } else if (BillStatusEnum.AUDIT.getValue().equals(status)) {
            report.setProcessStatus(ReportProcessStatus.AUDIT);
        }
    }

    /**
     * Opens two data sets on the same report: main dimension entry rows ordered by entry id and
     * detail entry rows ordered by maindimdataid. Both orderings rely on convertToReport pairing
     * the rows by position. The caller owns both data sets and must close them, as convertToReport
     * does in its finally block.
     */
    private static DataSet[] getMainAndDetailEntryDataSet(Long reportId) {
        Map<String, Set<String>> entryPropMap = FpmHelper.getEntryPropertyS("fpm_report", Arrays.asList("maindimentry", "detailentry"));
        Set<String> entryPropertySet = entryPropMap.get("maindimentry");
        // The entry id, the report id and the source tag are added to the metadata field list
        // because getReportData and the row loop read them by these names.
        entryPropertySet.add("maindimentry.id");
        entryPropertySet.add("id");
        entryPropertySet.add(String.join(".", "maindimentry", "sourceid_tag"));
        // 得到主表表体的dataset，根据maindimentry的id排序；
        DataSet mainEntryDataSet = QueryServiceHelper.queryDataSet("report.queryMainData", "fpm_report", String.join(",", entryPropertySet), new QFilter[]{new QFilter("id", "=", reportId)}, "maindimentry.id");
        // 获取明细数据表体属性集合
        Set<String> detailEntryPropertySet = entryPropMap.get("detailentry");
        // 得到明细表体的dataset，根据maindimdataid排序；
        DataSet detailEntryDataSet = QueryServiceHelper.queryDataSet("report.queryDetailData", "fpm_report", String.join(",", detailEntryPropertySet),
                new QFilter[]{new QFilter("id", "=", reportId)}, "detailentry.maindimdataid");
        DataSet[] dataSets = {mainEntryDataSet, detailEntryDataSet};
        return dataSets;
    }

    /**
     * Chooses the org members the report covers. For a non-sum plan it is just the reporting org.
     * For a sum plan it follows the scope type of the ORG dimension in the parent template, or in
     * the report's own template if there is no parent: DIRECT_SUB_LEVEL gives the sum org plus its
     * direct children, SUM_NODE_THIS_LEVEL gives the sum org alone, and any other scope gives the
     * members listed in the template scope. For example, a sum org with two children under
     * DIRECT_SUB_LEVEL yields three members.
     */
    private static List<OrgMember> getFinalOrgMemberList(DynamicObject reportDO, ReportTemplate reportTemplate, Report report) {
        boolean isSumPlan = ReportPlanTypeEnum.isSumPlan(reportDO.getString("reportplantype"));
        Long reportOrgId = reportDO.getLong("reportorg.id");
        Long orgDimId = reportDO.getLong("reportorg.dimension.id");
        DimensionRepository dimensionRep = new DimensionRepository();
        // A missing org dimension becomes an empty Dimension and a null member list becomes an
        // empty list, so a non-sum report then gets an empty org list instead of an exception.
        Dimension orgDim = Optional.ofNullable(dimensionRep.loadDimension(orgDimId, DimensionType.ORG)).orElseGet(Dimension::new);
        List<DimMember> orgMemberList = orgDim.getAllDimMemberList() == null ? new ArrayList<>(2) : orgDim.getAllDimMemberList();
        // 获取组织成员
        List<OrgMember> finalOrgMemberList = new ArrayList<>();
        if (isSumPlan) {
            ReportTemplate targetTpl = reportTemplate;
            if (reportDO.get("parenttemplate") != null) {
                Long parentTemplateId = report.getParentTemplateId();
                TemplateRepository templateRepository = new TemplateRepository();
                targetTpl = templateRepository.loadTemplate(parentTemplateId);
            }
            OrgMember sumOrgMember = orgDim.getDimMemberByDimId(OrgMember.class, reportOrgId);
            TemplateDim orgTplDim = targetTpl.getAllTemplateDim().stream()
                    .filter(item -> item.getDimType() == DimensionType.ORG).findFirst().get();
            TemplateDimMemScopeType scopeType = orgTplDim.getScopeType();
            if (TemplateDimMemScopeType.DIRECT_SUB_LEVEL == scopeType) {
                List<DimMember> childrenS = sumOrgMember.getChildren();
                finalOrgMemberList.add(sumOrgMember);
                finalOrgMemberList.addAll(childrenS.stream().map(item -> (OrgMember) item).collect(Collectors.toList()));
            } else if (TemplateDimMemScopeType.SUM_NODE_THIS_LEVEL == scopeType) {
                finalOrgMemberList.add(sumOrgMember);
            } else {
                finalOrgMemberList.addAll(orgMemberList.stream().filter(item -> orgTplDim.getMemberScope().contains(item.getId()))
                        .map(item -> (OrgMember) item).collect(Collectors.toList()));
            }
        } else {
            finalOrgMemberList.addAll(orgMemberList.stream().filter(item -> item.getId().equals(reportOrgId))
                    .map(item -> (OrgMember) item).collect(Collectors.toList()));
        }
        return finalOrgMemberList;
    }

    /**
     * Builds the period type for a reference period. The fund-system entry is found by the period
     * member's period type id (get() throws if none matches), and it supplies the enable state,
     * ids, name, number and cycle. The sum, sum-editable and roll settings are read from entry,
     * the report's own period entry, and rollIncludeDetailPeriod is left unset.
     */
    private static ReportPeriodType getReportPeriodType(DynamicObjectCollection entryEntity, DynamicObject entry, PeriodMember periodMember) {
        ReportPeriodType referencePeriodType = new ReportPeriodType();
        DynamicObject referenceEntry = entryEntity.stream().filter(item -> item.getDynamicObject("rerporttype").getPkValue().equals(periodMember.getPeriodTypeId())).findFirst().get();
        DynamicObject reportPeriodPO = referenceEntry.getDynamicObject("rerporttype");
        referencePeriodType.setEnable("enable".equals(referenceEntry.getString("rereporttypestatus")));
        referencePeriodType.setId((Long) referenceEntry.getPkValue());
        referencePeriodType.setReportPeriodId((Long) reportPeriodPO.getPkValue());
        referencePeriodType.setName(reportPeriodPO.getString("name"));
        referencePeriodType.setNumber(reportPeriodPO.getString("number"));
        referencePeriodType.setPeriodType(PeriodType.getByNumber(reportPeriodPO.getString("orgreportcycle")));
        String detailType = reportPeriodPO.getString("orgreporttype");
        if (!EmptyUtil.isEmpty(detailType)) {
            referencePeriodType.setDetailPeriodType(PeriodType.getByNumber(detailType));
        } else {
            referencePeriodType.setDetailPeriodType(null);
        }
        referencePeriodType.setSum(entry.getBoolean("issumreport"));
        referencePeriodType.setSumEditable(entry.getBoolean("ismodify"));
        referencePeriodType.setRoll(entry.getBoolean("isroll"));
        referencePeriodType.setRollNum(entry.getInt("rollnumber"));
        return referencePeriodType;
    }

    //辅助信息转换为Map，格式为 <报告数据id，Map<信息类别，值>>
    private static Map<Long, Map<Long, String>> getReportDataAuxMap(DynamicObject reportDO) {
        DynamicObjectCollection auxCollection = reportDO.getDynamicObjectCollection("auxentry");
        Map<Long, Map<Long, String>> reportDataAuxMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(auxCollection)) {
            for (DynamicObject auxDO : auxCollection) {
                long reportDataId = auxDO.getLong("aux_reportdataid");
                if (reportDataAuxMap.containsKey(reportDataId)) {
                    reportDataAuxMap.get(reportDataId).put(auxDO.getLong("aux_bdtype.id"), auxDO.getString("aux_content"));
                } else {
                    Map<Long, String> auxValMap = new HashMap<>();
                    auxValMap.put(auxDO.getLong("aux_bdtype.id"), auxDO.getString("aux_content"));
                    reportDataAuxMap.put(reportDataId, auxValMap);
                }
            }
        }
        return reportDataAuxMap;
    }

    /**
     * Builds one ReportData from a paired main row and detail row. Amounts, position, version and
     * flags come from the main row and the remark from the detail row. Every loaded row is marked
     * DIM_MEM, not editable, and linked to the report being built.
     */
    private static ReportData getReportData(Report report, Map<Long, List<DynamicObject>> sourceIdMap, Row rowData, Row detailData, Long rDId) {
        ReportData reportData = new ReportData();
        reportData.setPlanReferenceAmt(rowData.getBigDecimal("maindimentry.planreferenceamt"));
        reportData.setReportPlanAmt(rowData.getBigDecimal("maindimentry.reportplanamt"));
        reportData.setOriginalPlanAmt(rowData.getBigDecimal("maindimentry.orgplanamt"));
        reportData.setReportPlanAmt(rowData.getBigDecimal("maindimentry.reportplanamt"));
        reportData.setPlanAmt(rowData.getBigDecimal("maindimentry.planamt"));
        reportData.setOffsetAmt(rowData.getBigDecimal("maindimentry.offsetamt"));
        reportData.setActAmt(rowData.getBigDecimal("maindimentry.realamt"));
        reportData.setLockAmt(rowData.getBigDecimal("maindimentry.lockamt"));

        reportData.setVersion(rowData.getInteger("maindimentry.version"));
        // 加入来源的单据集合id
        List<DynamicObject> sourceIdDys = sourceIdMap.get(rDId);
        // Source-document ids are attached only when the sourceidentry has rows for this data id;
        // null rows are skipped.
        if (EmptyUtil.isNoEmpty(sourceIdDys)) {
            List<Long> sourceIds = sourceIdDys.stream().filter(Objects::nonNull).map(o -> o.getLong("sourcedocid")).collect(Collectors.toList());
            reportData.setSourceIdList(sourceIds);
        }
        reportData.setReportId(rowData.getLong("id"));
        reportData.setReportPeriodId(rowData.getLong("maindimentry.entryreportperiod"));
        reportData.setMainTable(rowData.getBoolean("maindimentry.maintable"));
        reportData.setRow(rowData.getInteger("maindimentry.origindatarow"));
        reportData.setCol(rowData.getInteger("maindimentry.origindatacol"));
        reportData.setId(rDId);
        reportData.setLinkedReportId(report.getId());
        reportData.setDataType(ReportDataType.DIM_MEM);
        reportData.setEditable(false);
        reportData.setSystemId(rowData.getLong("maindimentry.system"));
        reportData.setVersion(rowData.getInteger("maindimentry.version"));
        reportData.setEffectFlag(rowData.getBoolean("maindimentry.effectflag"));
        // 备注
        reportData.setRemark(detailData.getString("detailentry.remark"));
        reportData.setSmartGelFlag(rowData.getBoolean((String.join(".", "maindimentry", "smartgelflag"))));
        return reportData;
    }

    /**
     * Builds a map from each currency member in the report's currency range to its rate into the
     * fund system's currency. Rates come from the report's rate table at the report's rate date,
     * and a currency equal to the target gets 1. For example, with target CNY and range CNY and
     * USD, the CNY member maps to 1 and the USD member to the table's USD-to-CNY rate on that
     * date. All missing rates are collected and reported together.
     */
    private static Map<Object, BigDecimal> getExchangeRateMap(DynamicObject reportDO, DynamicObject fundSystemDy, Report report) {
        DynamicObject targetCurrency = fundSystemDy.getDynamicObject("currency");
        Long targetCurrencyId = targetCurrency.getLong("id");
        //币种换算的日期
        Date exchangeRateDate = report.getExchangeRateDate();
        // Without a rate date no rate can be looked up, so conversion stops before any currency is
        // checked.
        if(exchangeRateDate == null){
            throw new KDBizException(ResManager.loadKDString("未获取到正确的汇率日期，请检查计划编制中的汇率日期。", "ReportPoConverter_0", "tmc-fpm-business", new Object[0]));
        }
        List<String> errMsg = new ArrayList<>();
        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>();
        // 获取币种范围内，所有币种，得到汇率
        DynamicObjectCollection currencyRanges = reportDO.getDynamicObjectCollection("currencyrange");
        for (DynamicObject currencyRange : currencyRanges) {
            Long sourceCurrencyId = currencyRange.getLong("fbasedataid.sourceid");
            BigDecimal exchangeRate;
            // Source and target are compared as currency base data ids (fbasedataid.sourceid),
            // while the map key below is the currency member id.
            if (sourceCurrencyId.compareTo(targetCurrencyId) != 0) {
                exchangeRate = BaseDataServiceHelper.getExchangeRate(report.getExchangeRateTableId(),
                        sourceCurrencyId, targetCurrencyId, exchangeRateDate);
                if (exchangeRate == null) {
                    DynamicObject sourceCurrency = TmcDataServiceHelper.loadSingleFromCache(sourceCurrencyId, "bd_currency", "name");
                    errMsg.add(String.format(ResManager.loadKDString("%1$s和%2$s币种之间缺少转换汇率，请先进行维护。",
                            "ReportPoConverter_1", "tmc-fpm-business", new Object[0]),
                            sourceCurrency.getString("name"), targetCurrency.getString("name")));
                    continue;
                }
            } else {
                exchangeRate = BigDecimal.ONE;
            }
            // 以币种维度成员为map key值
            exchangeRateMap.put(currencyRange.getLong("fbasedataid.id"), exchangeRate);
        }
        // Missing rates are reported in one exception, one message per line, instead of failing on
        // the first.
        if (errMsg.size() > 0) {
            throw new KDBizException(String.join("\n", errMsg));
        }
        return exchangeRateMap;
    }

    /**
     * Builds the report's own period type from its matching fund-system entry; unlike the
     * reference-period variant, this one also sets rollIncludeDetailPeriod.
     */
    private static ReportPeriodType getReportPeriodType(DynamicObject entry) {
        ReportPeriodType reportPeriodType = new ReportPeriodType();
        DynamicObject reportPeriodPO = entry.getDynamicObject("rerporttype");
        reportPeriodType.setEnable("enable".equals(entry.getString("rereporttypestatus")));
        reportPeriodType.setId((Long) entry.getPkValue());
        reportPeriodType.setReportPeriodId((Long) reportPeriodPO.getPkValue());
        reportPeriodType.setName(reportPeriodPO.getString("name"));
        reportPeriodType.setNumber(reportPeriodPO.getString("number"));
        reportPeriodType.setPeriodType(PeriodType.getByNumber(reportPeriodPO.getString("orgreportcycle")));
        String detailType = reportPeriodPO.getString("orgreporttype");
        if (!EmptyUtil.isEmpty(detailType)) {
            reportPeriodType.setDetailPeriodType(PeriodType.getByNumber(detailType));
        } else {
            reportPeriodType.setDetailPeriodType(null);
        }

        reportPeriodType.setSum(entry.getBoolean("issumreport"));
        reportPeriodType.setSumEditable(entry.getBoolean("ismodify"));
        reportPeriodType.setRoll(entry.getBoolean("isroll"));
        reportPeriodType.setRollNum(entry.getInt("rollnumber"));
        reportPeriodType.setRollIncludeDetailPeriod(entry.getBoolean("iscontaindetail"));
        return reportPeriodType;
    }

    /**
     * Turns each sumentry row into a record of child report id and sum status; the list keeps the
     * entry order.
     */
    private static List<SumPlanReport.SunReportSumRecord> getSunReportSumRecordList(DynamicObject reportDO) {
        DynamicObjectCollection sumEntryColl = reportDO.getDynamicObjectCollection("sumentry");

        List<SumPlanReport.SunReportSumRecord> sumInfoList = new ArrayList<>(sumEntryColl.size());
        for (DynamicObject sumEntryInfo : sumEntryColl) {
            SumPlanReport.SunReportSumRecord sunReportSumRecord = new SumPlanReport.SunReportSumRecord();
            sunReportSumRecord.setSunReportId(sumEntryInfo.getLong("sumorgreportid"));
            sunReportSumRecord.setSumStatus(ITypeEnum.getByNumber(sumEntryInfo.getString("sumstatus"), SunReportSumStatus.class));
            sumInfoList.add(sunReportSumRecord);
        }
        return sumInfoList;
    }


    /**
     * Returns a map from dimension type number (the basedata field) to dimension id, plus detail
     * dimension type to detail field id, for the report's system. It returns null for templates
     * that are neither a sum plan nor SUMMARY use, and only the SUMMARY branch sets the
     * thread-local. When both apply, the SUMMARY block rebuilds the map.
     */
    private static Map<String, Long> getDimMap(ReportTemplate reportTemplate, boolean isSumPlan) {
        Map<String, Long> dimMap = null;
        if (isSumPlan) {
            DynamicObjectCollection dimColl = QueryServiceHelper.query("fpm_dimension", "id,basedata", new QFilter[]{new QFilter("bodysystem", "=", reportTemplate.getSystemId())});
            DynamicObjectCollection detailPlanColl = QueryServiceHelper.query("fpm_detailplanfields", "id,detaildimtype", new QFilter[]{new QFilter("bodysys", "=", reportTemplate.getSystemId())});
            // Several dimensions of one type, such as several custom dimensions, collapse to the
            // first id found.
            dimMap = dimColl.stream().collect(Collectors.toMap(item -> item.getString("basedata"), item -> item.getLong("id"), (a, b) -> a));
            Map<String, Long> detailPlanMap = detailPlanColl.stream().collect(Collectors.toMap(item -> item.getString("detaildimtype"), item -> item.getLong("id"), (a, b) -> a));
            dimMap.putAll(detailPlanMap);
        }
        if (reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY) {
            DynamicObjectCollection dimColl = QueryServiceHelper.query("fpm_dimension", String.join(",", "id", "basedata", "number"), new QFilter[]{new QFilter("bodysystem", "=", reportTemplate.getSystemId())});
            DynamicObjectCollection detailPlanColl = QueryServiceHelper.query("fpm_detailplanfields", "id,detaildimtype", new QFilter[]{new QFilter("bodysys", "=", reportTemplate.getSystemId())});
            dimMap = dimColl.stream().collect(Collectors.toMap(item -> item.getString("basedata"), item -> item.getLong("id"), (a, b) -> a));
            Map<String, Long> detailPlanMap = detailPlanColl.stream().collect(Collectors.toMap(item -> item.getString("detaildimtype"), item -> item.getLong("id"), (a, b) -> a));
            dimMap.putAll(detailPlanMap);
            //手工添加自定义成员的维度id
            Map<String, Long> customNumberIdMap = dimColl.stream()
                    .filter(dy -> Objects.equals(dy.getString("basedata"), DimensionType.CUSTOM.getNumber()))
                    .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("id")));
            //设置成员的维度id信息
            CustomDimThreadLocalHelper.set(customNumberIdMap);
        }
        return dimMap;
    }


    /**
     * 解析主维度的维度及维度值
     *
     * @param rowData
     * @param dimList
     * @param dimMap
     * @param templateDimMap
     */
    public static void dealDimMemberDataOfMainDim(Row rowData, List<TemplateDim> dimList, Map<String, Long> dimMap, Map<String, List<TemplateDim>> templateDimMap, List<Object> dimValList, ReportTemplate reportTemplate) {
        Set<Map.Entry<String, String>> mainDimEntrySet = ReportDataQueryService.MAINDIM_ENTRY_MAPPING_MAP.entrySet();
        for (Iterator<Map.Entry<String, String>> iterator = mainDimEntrySet.iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> mainDimEntry = iterator.next();
            String key = mainDimEntry.getKey();
            if (dealCustomMember(rowData, dimList, dimMap, templateDimMap, dimValList, reportTemplate, mainDimEntry, key)) {
                continue;
            }
            String widgetSign = mainDimEntry.getValue();
            Object value = rowData.get(widgetSign);

            // A value counts as empty when it is null or 0L. Only fixed templates drop empty
            // values; other templates keep them as a null or 0 entry.
            if ((value == null || value.equals(0L))
                    && TemplateType.FIXED == reportTemplate.getTemplateType()) {
                continue;
            } else {
                List<TemplateDim> templateDimList = templateDimMap.get(mainDimEntry.getKey());
                TemplateDim templateDim = null;
                // A SUMMARY template may omit a dimension that the system has; one is built from
                // dimMap with its enum name, or an empty name when no enum matches.
                if (reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY && CollectionUtils.isEmpty(templateDimList)) {
                    DimensionType dimensionType = DimensionType.getDimsionByNumber(key);
                    if (dimensionType != null && dimMap.containsKey(dimensionType.getNumber())) {
                        templateDim = new TemplateDim();
                        templateDim.setDimType(dimensionType);
                        DimsionEnums dimensionByNumber = DimsionEnums.getDimsionByNumber(dimensionType.getNumber());
                        templateDim.setDimensionName(dimensionByNumber == null ? "" : dimensionByNumber.getName());
                        templateDim.setDimensionId(dimMap.get(dimensionType.getNumber()));
                    }
                } else if (!CollectionUtils.isEmpty(templateDimList)) {
                    // When a template has several dimensions of this type, only the first is used
                    // for this column.
                    templateDim = templateDimList.get(0);
                }

                if (templateDim == null) {
                    continue;
                }
                dimList.add(templateDim);
                dimValList.add(value);
            }
        }
    }

    /**
     * Returns true when the key is the custom type, meaning the row was handled here and the
     * caller must skip its normal path. The mapping value lists the custom-slot columns separated
     * by commas. For SUMMARY templates each column's member is tied to its dimension through the
     * thread-local map. For other templates each custom template dimension gets the one column
     * value inside its member scope, or 0L when none or several match.
     */
    private static boolean dealCustomMember(Row rowData, List<TemplateDim> dimList, Map<String, Long> dimMap, Map<String, List<TemplateDim>> templateDimMap, List<Object> dimValList, ReportTemplate reportTemplate, Map.Entry<String, String> mainDimEntry, String key) {
        if (DimensionType.CUSTOM.getNumber().equals(key)) {
            String widgetSignStr = mainDimEntry.getValue();
            String[] widgetSigns = widgetSignStr.split(",");
            List<TemplateDim> templateDimList = templateDimMap.get(mainDimEntry.getKey());
            if (reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY) {
                for (String widgetSign : widgetSigns) {
                    Object value = rowData.get(widgetSign);
                    if ((value != null && !value.equals(0L))
                            || TemplateType.FIXED != reportTemplate.getTemplateType()) {
                        DimensionType dimensionType = DimensionType.getDimsionByNumber(key);
                        // The owning dimension is found from the member id through the
                        // thread-local that getDimMap filled; members with no known dimension are
                        // left out.
                        Long customDimIdByMemberId = CustomDimThreadLocalHelper.get().getCustomDimIdByMemberId((Long) value);
                        if (dimensionType != null && EmptyUtil.isNoEmpty(customDimIdByMemberId)) {
                            TemplateDim templateDim = new TemplateDim();
                            templateDim.setDimType(dimensionType);
                            templateDim.setDimensionId(customDimIdByMemberId);
                            dimValList.add(value);
                            dimList.add(templateDim);
                        }
                    }
                }
            } else if (!CollectionUtils.isEmpty(templateDimList)) {
                // Values from all custom columns form one set; empty columns are dropped, and the
                // rest must be Long member ids.
                Set<Long> valueSet = Arrays.stream(widgetSigns).map(rowData::get).filter(Objects::nonNull).map(Long.class::cast).collect(Collectors.toSet());
                for (TemplateDim templateDim : templateDimList) {
                    if (templateDim == null) {
                        continue;
                    }
                    dimList.add(templateDim);
                    Set<Long> tempSet = new HashSet<>(valueSet);
                    tempSet.retainAll(templateDim.getMemberScope());
                    // Example: columns hold 11 and 22, dimension A has scope {11, 12} and
                    // dimension B has scope {33}. A gets 11 and B gets 0L, since its intersection
                    // is empty.
                    if (tempSet.size() == 1) {
                        dimValList.addAll(tempSet);
                    } else {
                        dimValList.add(0L);
                    }
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Appends, for one detail entry row, each detail dimension and its value, in the order of the
     * system's detail-column mapping. A dimension missing from the template is added only for
     * SUMMARY templates whose dimMap knows it. Each dimension's definition must exist in
     * detailDimList, or get() throws NoSuchElementException. For extra-code types the stored text
     * is converted by member type.
     */
    private static void dealDimMemberDataOfDetailDim(Row rowData, List<TemplateDim> dimList, Map<String, Long> dimMap, Map<String, TemplateDim> templateDimMap,
                                                     List<Object> dimValList, ReportTemplate reportTemplate, List<Dimension> detailDimList, Map<String, String> reportPlanDetailMappingWithEntry) {
        for (Iterator<Map.Entry<String, String>> iterator = reportPlanDetailMappingWithEntry.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> detailDimEntry = iterator.next();
            String key = detailDimEntry.getKey();
            String widgetSign = detailDimEntry.getValue();
            Object value = rowData.get(widgetSign);

            TemplateDim templateDim = templateDimMap.get(detailDimEntry.getKey());
            if (reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY
                    && templateDim == null) {
                DetailDimType detailDimType = DetailDimType.getDimsionByNumber(key);
                // In this path dimMap is looked up by the enum constant name, not by getNumber.
                if (dimMap.containsKey(detailDimType.name())) {
                    templateDim = new TemplateDim();
                    templateDim.setDimType(DimensionType.DETAILDIM);
                    templateDim.setDetailDim(true);
                    templateDim.setDetailDimType(detailDimType);
                    templateDim.setDimensionId(dimMap.get(detailDimType.name()));
                }
            }

            if (templateDim == null) {
                continue;
            }
            TemplateDim finalTemplateDim = templateDim;
            Dimension dimension = detailDimList.stream().filter(item -> item.getId().equals(finalTemplateDim.getDimensionId())).findFirst().get();
            MemberType memberType = dimension.getMemberType();

            // Extra-code values are stored as text. A date member's text is read as epoch
            // milliseconds and becomes a Date, and a base data member's text becomes a Long id, so
            // "12" becomes 12L. An empty amount becomes zero.
            if (DetailDimType.isExtraCode(key)) {

                if (value != null && !StringUtils.isEmpty(value.toString())) {
                    if (MemberType.DATE == memberType) {
                        value = new Date(Long.parseLong(value.toString()));
                    } else if (MemberType.BASE_DATA == memberType) {
                        value = Long.valueOf(value.toString());
                    }
                }

                if (MemberType.AMOUNT == memberType && StringUtils.isEmpty(value)) {
                    value = BigDecimal.ZERO;
                }
            }

            // 数据赋值
            dimList.add(templateDim);
            dimValList.add(value);
        }
    }

    /**
     * Returns null for dimension types without a stored column, which callers treat as nothing to
     * write.
     */
    private static String getEntrySignByDimType(String number) {
        return TYPE_MAPPING_MAP.get(number);
    }


    /**
     * 这个报告比较轻量级，用于计划填报页面
     *
     * @param reportDO
     * @param reportTemplate
     * @param needPropDTO
     * @return
     */

    public static Report convertToSimpleReport(DynamicObject reportDO, ReportTemplate reportTemplate, ReportNeedPropDTO needPropDTO) {
        String reportPlanType = reportDO.getString("reportplantype");
        boolean isSumPlan = ReportPlanTypeEnum.isSumPlan(reportPlanType);
        Report report = isSumPlan ? new SumPlanReport() : new Report();

        report.setId(reportDO.getLong("id"));
        report.setName(reportDO.getString("name"));
        report.setNumber(reportDO.getString("billno"));
        report.setSystemId(reportDO.getLong("bodysys.id"));
        report.setTemplate(reportTemplate);
        report.setExchangeRateTableId(reportDO.getLong("exratetable.id"));
        report.setExchangeRateDate(reportDO.getDate("exchangeratedate"));
        report.setInitFlag(reportDO.getBoolean("initflag"));
        setProcessStatus(reportDO, report);
        String planStatus = reportDO.getString("planstatus");
        ReportStatus reportStatus = ReportStatus.getByVal(planStatus);
        report.setReportStatus(reportStatus);

        if (EmptyUtil.isNoEmpty(reportDO.get("summaryconfigsnp"))) {
            report.setSumParamConfigSnapshotId(reportDO.getLong("summaryconfigsnp"));
        }
        report.setZeroReport(reportDO.getBoolean("zeroreport"));

        if (needPropDTO.isNeedAuditErId()) {
            report.setAuditErId(reportDO.getLong("auditor.id"));
        }
        if (needPropDTO.isNeedInformantErId()) {
            report.setInformantErId(reportDO.getLong("informant.id"));
        }
        if (reportDO.get("parenttemplate") != null) {
            report.setParentTemplateId(reportDO.getLong("parenttemplate.id"));
        }

        if (isSumPlan) {
            SumPlanReport sumPlanReport = (SumPlanReport) report;
            sumPlanReport.setInnerOffset(reportDO.getBoolean("isinneroffset"));
            sumPlanReport.setSunReportSumRecordList(getSunReportSumRecordList(reportDO));
        }

        // 以上都算简单赋值
        if (needPropDTO.isNeedCompanyMember()) {
            Long reportOrgId = reportDO.getLong("reportorg.id");
            // Exactly one org member, the reporting org, is loaded from the repository and cast to
            // OrgMember.
            DimMember orgDimMember = dimMemberRepository.getOrgDimMembers(Collections.singletonList(reportOrgId)).get(reportOrgId);

            List<DimMember> memberList = Collections.singletonList(orgDimMember);
            List<OrgMember> orgMemberList = memberList.stream().map(item -> (OrgMember) item).collect(Collectors.toList());
            report.setCompanyMemberList(orgMemberList);
            List<TemplateDim> currTemplateDimList = reportTemplate.getAllTemplateDim();
            TemplateDim companyTemplateDim = currTemplateDimList.stream().filter(item -> DimensionType.ORG == item.getDimType()).findFirst().get();
            companyTemplateDim.setMemberScope(orgMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));
        }
        DynamicObject fundSystem = bodySystemRepository.loadBodySystem(reportDO.getLong("bodysys.id"));
        DynamicObjectCollection entryEntity = fundSystem.getDynamicObjectCollection("applyrereportentry");
        // Matches the fund-system period entry by the report period's report type; get() throws
        // NoSuchElementException when none matches.
        DynamicObject entry = entryEntity.stream().filter(item -> item.getDynamicObject("rerporttype").getPkValue().equals(reportDO.getLong("reportperiod.reporttype.id"))).findFirst().get();

        ReportPeriodType reportPeriodType = new ReportPeriodType();
        DynamicObject reportPeriodPO = entry.getDynamicObject("rerporttype");
        reportPeriodType.setEnable("enable".equals(entry.getString("rereporttypestatus")));
        reportPeriodType.setId((Long) entry.getPkValue());
        reportPeriodType.setReportPeriodId((Long) reportPeriodPO.getPkValue());
        reportPeriodType.setName(reportPeriodPO.getString("name"));
        reportPeriodType.setNumber(reportPeriodPO.getString("number"));
        reportPeriodType.setPeriodType(PeriodType.getByNumber(reportPeriodPO.getString("orgreportcycle")));
        String detailType = reportPeriodPO.getString("orgreporttype");
        if (!EmptyUtil.isEmpty(detailType)) {
            reportPeriodType.setDetailPeriodType(PeriodType.getByNumber(detailType));
        } else {
            reportPeriodType.setDetailPeriodType(null);
        }

        reportPeriodType.setSum(entry.getBoolean("issumreport"));
        reportPeriodType.setSumEditable(entry.getBoolean("ismodify"));
        reportPeriodType.setRoll(entry.getBoolean("isroll"));
        reportPeriodType.setRollNum(entry.getInt("rollnumber"));

        report.setReportPeriodType(reportPeriodType);

        if (needPropDTO.isNeedPeriodMember()) {
            DynamicObjectCollection periodObjColl = reportDO.getDynamicObjectCollection("periodlist");
            Set<Long> periodObjList = periodObjColl.stream().map(item -> item.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            List<DimMember> dimMembers = getDimMembers(report.getSystemId());
            List<DimMember> childMembers = new ArrayList<>(dimMembers);
            // For period types other than YEAR, stored periods are looked up among all descendants
            // of the repository members; for YEAR, among those members only.
            if (reportPeriodType.getPeriodType() != PeriodType.YEAR) {
                childMembers = childMembers.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).collect(Collectors.toList());
            }
            List<PeriodMember> periodMemList = childMembers.stream().filter(item -> periodObjList.contains(item.getId()))
                    .map(item -> (PeriodMember) item)
                    .sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
            report.setPeriodMemberList(periodMemList);
            List<TemplateDim> currTemplateDimList = reportTemplate.getAllTemplateDim();
            TemplateDim periodTemplateDim = currTemplateDimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get();
            periodTemplateDim.setMemberScope(periodMemList.stream().map(DimMember::getId).collect(Collectors.toList()));
            DynamicObject referencePeriod = reportDO.getDynamicObject("referenceperiod");
            if (Objects.nonNull(referencePeriod)) {
                // The reference period is searched first among the repository members and then
                // among the expanded children. FpmAssertUtil fails when neither contains it.
                List<PeriodMember> referencePeriods = dimMembers.stream()
                        .filter(p -> Objects.equals(p.getId(), referencePeriod.getPkValue()))
                        .map(PeriodMember.class::cast).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(referencePeriods)) {
                    referencePeriods = childMembers.stream()
                            .filter(p -> Objects.equals(p.getId(), referencePeriod.getPkValue()))
                            .map(PeriodMember.class::cast).collect(Collectors.toList());
                }
                FpmAssertUtil.isNotEmpty(referencePeriods, "referencePeriods is null");
                report.setReferencePeriodMember(referencePeriods.get(0));
            }

        }
        return report;
    }

    /**
     * Same steps as convertToSimpleReport, except that for sum plans only the inner-offset flag is
     * read and the sum records of child reports are not loaded.
     */
    public static Report convertToReportHead(DynamicObject reportDO, ReportTemplate reportTemplate, ReportNeedPropDTO needPropDTO) {
        String reportPlanType = reportDO.getString("reportplantype");
        boolean isSumPlan = ReportPlanTypeEnum.isSumPlan(reportPlanType);
        Report report = isSumPlan ? new SumPlanReport() : new Report();

        report.setId(reportDO.getLong("id"));
        report.setName(reportDO.getString("name"));
        report.setNumber(reportDO.getString("billno"));
        report.setSystemId(reportDO.getLong("bodysys.id"));
        report.setTemplate(reportTemplate);
        report.setExchangeRateTableId(reportDO.getLong("exratetable.id"));
        report.setExchangeRateDate(reportDO.getDate("exchangeratedate"));
        report.setInitFlag(reportDO.getBoolean("initflag"));
        setProcessStatus(reportDO, report);
        String planStatus = reportDO.getString("planstatus");
        ReportStatus reportStatus = ReportStatus.getByVal(planStatus);
        report.setReportStatus(reportStatus);

        if (EmptyUtil.isNoEmpty(reportDO.get("summaryconfigsnp"))) {
            report.setSumParamConfigSnapshotId(reportDO.getLong("summaryconfigsnp"));
        }
        report.setZeroReport(reportDO.getBoolean("zeroreport"));

        if (needPropDTO.isNeedAuditErId()) {
            report.setAuditErId(reportDO.getLong("auditor.id"));
        }
        if (needPropDTO.isNeedInformantErId()) {
            report.setInformantErId(reportDO.getLong("informant.id"));
        }
        if (reportDO.get("parenttemplate") != null) {
            report.setParentTemplateId(reportDO.getLong("parenttemplate.id"));
        }

        if (isSumPlan) {
            SumPlanReport sumPlanReport = (SumPlanReport) report;
            sumPlanReport.setInnerOffset(reportDO.getBoolean("isinneroffset"));

        }

        // 以上都算简单赋值
        if (needPropDTO.isNeedCompanyMember()) {
            Long reportOrgId = reportDO.getLong("reportorg.id");
            DimMember orgDimMember = dimMemberRepository.getOrgDimMembers(Collections.singletonList(reportOrgId)).get(reportOrgId);

            List<DimMember> memberList = Collections.singletonList(orgDimMember);
            List<OrgMember> orgMemberList = memberList.stream().map(item -> (OrgMember) item).collect(Collectors.toList());
            report.setCompanyMemberList(orgMemberList);
            List<TemplateDim> currTemplateDimList = reportTemplate.getAllTemplateDim();
            TemplateDim companyTemplateDim = currTemplateDimList.stream().filter(item -> DimensionType.ORG == item.getDimType()).findFirst().get();
            companyTemplateDim.setMemberScope(orgMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));
        }
        DynamicObject fundSystem = bodySystemRepository.loadBodySystem(reportDO.getLong("bodysys.id"));
        DynamicObjectCollection entryEntity = fundSystem.getDynamicObjectCollection("applyrereportentry");
        DynamicObject entry = entryEntity.stream().filter(item -> item.getDynamicObject("rerporttype").getPkValue().equals(reportDO.getLong("reportperiod.reporttype.id"))).findFirst().get();

        ReportPeriodType reportPeriodType = new ReportPeriodType();
        DynamicObject reportPeriodPO = entry.getDynamicObject("rerporttype");
        reportPeriodType.setEnable("enable".equals(entry.getString("rereporttypestatus")));
        reportPeriodType.setId((Long) entry.getPkValue());
        reportPeriodType.setReportPeriodId((Long) reportPeriodPO.getPkValue());
        reportPeriodType.setName(reportPeriodPO.getString("name"));
        reportPeriodType.setNumber(reportPeriodPO.getString("number"));
        reportPeriodType.setPeriodType(PeriodType.getByNumber(reportPeriodPO.getString("orgreportcycle")));
        String detailType = reportPeriodPO.getString("orgreporttype");
        if (!EmptyUtil.isEmpty(detailType)) {
            reportPeriodType.setDetailPeriodType(PeriodType.getByNumber(detailType));
        } else {
            reportPeriodType.setDetailPeriodType(null);
        }

        reportPeriodType.setSum(entry.getBoolean("issumreport"));
        reportPeriodType.setSumEditable(entry.getBoolean("ismodify"));
        reportPeriodType.setRoll(entry.getBoolean("isroll"));
        reportPeriodType.setRollNum(entry.getInt("rollnumber"));

        report.setReportPeriodType(reportPeriodType);

        if (needPropDTO.isNeedPeriodMember()) {
            DynamicObjectCollection periodObjColl = reportDO.getDynamicObjectCollection("periodlist");
            Set<Long> periodObjList = periodObjColl.stream().map(item -> item.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            List<DimMember> dimMembers = getDimMembers(report.getSystemId());
            List<DimMember> childMembers = new ArrayList<>(dimMembers);
            if (reportPeriodType.getPeriodType() != PeriodType.YEAR) {
                childMembers = childMembers.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).collect(Collectors.toList());
            }
            List<PeriodMember> periodMemList = childMembers.stream().filter(item -> periodObjList.contains(item.getId()))
                    .map(item -> (PeriodMember) item)
                    .sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
            report.setPeriodMemberList(periodMemList);
            List<TemplateDim> currTemplateDimList = reportTemplate.getAllTemplateDim();
            TemplateDim periodTemplateDim = currTemplateDimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get();
            periodTemplateDim.setMemberScope(periodMemList.stream().map(DimMember::getId).collect(Collectors.toList()));
            DynamicObject referencePeriod = reportDO.getDynamicObject("referenceperiod");
            if (Objects.nonNull(referencePeriod)) {
                List<PeriodMember> referencePeriods = dimMembers.stream()
                        .filter(p -> Objects.equals(p.getId(), referencePeriod.getPkValue()))
                        .map(PeriodMember.class::cast).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(referencePeriods)) {
                    referencePeriods = childMembers.stream()
                            .filter(p -> Objects.equals(p.getId(), referencePeriod.getPkValue()))
                            .map(PeriodMember.class::cast).collect(Collectors.toList());
                }
                FpmAssertUtil.isNotEmpty(referencePeriods, "referencePeriods is null");
                report.setReferencePeriodMember(referencePeriods.get(0));
            }

        }
        return report;
    }

    /**
     * Period dimension members of one system, as the repository returns them for that id.
     */
    private static List<DimMember> getDimMembers(Long systemId) {
        return dimMemberRepository.getPeriodDimMembers(Collections.singletonList(systemId)).get(systemId);
    }

    /**
     * 将报告数据写入主维度分录与明细分录
     *
     * @param systemId           系统
     * @param reportData         数据源
     * @param mainEntry          单据实体数据
     * @param detailEntry        明细数据
     * @param auxMap             辅助数据map <辅助类别，实体数据>
     * @param auxEntrys          辅助数据集合,供新增数据用
     * @param sourceIdSaveEntrys 来源单据分录集合
     * @param customDimSeqMap
     */
    public static void rDConvToEntry(Long systemId, ReportData reportData, DynamicObject mainEntry, DynamicObject detailEntry, Map<Long, DynamicObject> auxMap,
                                     DynamicObjectCollection auxEntrys, DynamicObjectCollection sourceIdSaveEntrys, Map<Long, Integer> customDimSeqMap) {
        mainEntry.set("system", systemId);
        mainEntry.set("orgplanamt", reportData.getOriginalPlanAmt());
        mainEntry.set("reportplanamt", reportData.getReportPlanAmt());
        mainEntry.set("planreferenceamt", reportData.getPlanReferenceAmt());
        mainEntry.set("planamt", reportData.getPlanAmt());
        mainEntry.set("realamt", reportData.getActAmt());
        mainEntry.set("lockamt", reportData.getLockAmt());
        mainEntry.set("version", reportData.getVersion());
        mainEntry.set("origindatarow", reportData.getRow());
        mainEntry.set("origindatacol", reportData.getCol());
        mainEntry.set("effectflag", reportData.isEffectFlag());
        // 加调整额
        mainEntry.set("offsetamt", reportData.getOffsetAmt());
        // 添加几个字段
        mainEntry.set("entryreportperiod", reportData.getReportPeriodId());
        // The main-table flag is stored as the text "1" or "0"; a null unit is stored as an empty
        // string.
        mainEntry.set("maintable", reportData.isMainTable() ? "1" : "0");
        mainEntry.set("amountunit", reportData.getAmountUnit() == null ? "" : reportData.getAmountUnit().getNumber());

        // The flag is set to true only when source ids are present; it is never reset to false
        // here.
        if (!CollectionUtils.isEmpty(reportData.getSourceIdList())) {
            mainEntry.set("smartgelflag", Boolean.TRUE);
        }
        // 这里需要设置动态属性
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        Long mainDimId = (Long) mainEntry.getPkValue();

        // 备注信息
        detailEntry.set("maindimdataid", mainDimId);
        detailEntry.set("remark", reportData.getRemark());

        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            Object value = dimValList.get(i);
            DimensionType dimType = templateDim.getDimType();
            if (DimensionType.METRIC.getNumber().equals(dimType.getNumber())) {
                continue;
            }
            if (DimensionType.DETAILDIM.getNumber().equals(dimType.getNumber())) {
                DetailDimType detailDimType = templateDim.getDetailDimType();
                if (ReportPoConverter.getEntrySignByDimType(detailDimType.getNumber()) != null) {
                    // Extra detail fields store dates as epoch milliseconds, the inverse of the
                    // parsing in dealDimMemberDataOfDetailDim.
                    if(DetailDimType.isExtraField(detailDimType) && value instanceof Date){
                        value = ((Date)value).getTime();
                    }
                    detailEntry.set(ReportPoConverter.getEntrySignByDimType(detailDimType.getNumber()), value);
                }
            }else if (DimensionType.CUSTOM.getNumber().equals(dimType.getNumber())) {
                fillCustomDimVal(mainEntry, value, templateDim, customDimSeqMap);
            }  else {
                String entrySignByDimType = ReportPoConverter.getEntrySignByDimType(dimType.getNumber());
                if (!StringUtils.isEmpty(entrySignByDimType)) {
                    mainEntry.set(entrySignByDimType, value);
                }
            }
        }
        //数据辅助信息录入，更新或新增
        if (!CollectionUtils.isEmpty(reportData.getAuxiliaryValMap())) {
            // For each auxiliary type, the existing row is updated when one exists and a new row
            // is added otherwise. Either way the row points at this main entry id.
            reportData.getAuxiliaryValMap().forEach((k, v) -> {
                DynamicObject auxDO;
                if (!CollectionUtils.isEmpty(auxMap) && auxMap.containsKey(k)) {
                    auxDO = auxMap.get(k);
                } else {
                    auxDO = auxEntrys.addNew();
                }
                auxDO.set("aux_reportdataid", mainDimId);
                auxDO.set("aux_bdtype", k);
                auxDO.set("aux_content", v);
            });
        }

        // 如果来源单据Id不为空，那么就增加
        if (EmptyUtil.isNoEmpty(reportData.getSourceIdList())) {
            // 先获取已有的来源单据id，然后逐一去重比较
            Set<Long> sourceIdSet = sourceIdSaveEntrys.stream()
                    .filter(o -> mainDimId.equals(o.getLong("rdi_reportdataid")))
                    .map(o -> o.getLong("sourcedocid"))
                    .collect(Collectors.toSet());
            // 获取传送过来的来源单据id
            for (Long sourceId : reportData.getSourceIdList()) {
                // 如果集合中没有的话进行添加
                if (sourceIdSet.add(sourceId)) {
                    DynamicObject sourceIdSaveEntry = sourceIdSaveEntrys.addNew();
                    sourceIdSaveEntry.set("rdi_reportdataid", mainDimId);
                    sourceIdSaveEntry.set("sourcedocid", sourceId);
                }
            }
        }

    }

    /**
     * 得到最新的ReportData
     *
     * @param resultList
     * @return
     */
    public static List<ReportData> convertReportData(List<ReportDataQueryResult> resultList, List<TemplateDim> allTemplateDim) {
        List<ReportData> result = new ArrayList<>(resultList.size());
        resultList = resultList.stream().filter(item -> item.getDimIdList().size() <= allTemplateDim.size()).collect(Collectors.toList());
        // One id is generated for every remaining result, although results that already have an
        // id, or are skipped later, do not use theirs.
        Deque<Long> ids = CommonUtils.batchGenerateIds(resultList.size());
        for (ReportDataQueryResult reportDataQueryResult : resultList) {

            // Rows with every checked amount at zero are skipped; reportPlanAmt is not part of
            // this check.
            if (CommonUtils.getValueIfNull(reportDataQueryResult.getPlanAmt()).compareTo(BigDecimal.ZERO) == 0
                    && CommonUtils.getValueIfNull(reportDataQueryResult.getActAmt()).compareTo(BigDecimal.ZERO) == 0
                    && CommonUtils.getValueIfNull(reportDataQueryResult.getLockAmt()).compareTo(BigDecimal.ZERO) == 0
                    && CommonUtils.getValueIfNull(reportDataQueryResult.getApplyPlanAmt()).compareTo(BigDecimal.ZERO) == 0
                    && CommonUtils.getValueIfNull(reportDataQueryResult.getOriginalPlanAmt()).compareTo(BigDecimal.ZERO) == 0
                    && CommonUtils.getValueIfNull(reportDataQueryResult.getPlanReferenceAmt()).compareTo(BigDecimal.ZERO) == 0
                    && CommonUtils.getValueIfNull(reportDataQueryResult.getOffsetAmt()).compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            List<Object> currDimValList = reportDataQueryResult.getDimValList();
            List<TemplateDim> currDimList = new ArrayList<>(reportDataQueryResult.getDimIdList().size());
            for (Long dimId : reportDataQueryResult.getDimIdList()) {
                Optional<TemplateDim> first = allTemplateDim.stream().filter(item -> dimId.equals(item.getDimensionId())).findFirst();
                first.ifPresent(currDimList::add);
            }
            ReportData reportData = new ReportData();
            reportData.clearAmt();
            Long queryResultId = reportDataQueryResult.getId();
            reportData.setId(EmptyUtil.isEmpty(queryResultId) ? ids.poll() : queryResultId);
            // 加上原始值
            reportData.addActAmt(reportDataQueryResult.getActAmt());
            reportData.addPlanAmt(reportDataQueryResult.getPlanAmt());
            reportData.addLockAmt(reportDataQueryResult.getLockAmt());
            reportData.addOriginalPlanAmt(reportDataQueryResult.getOriginalPlanAmt());
            reportData.addReportPlanAmt(reportDataQueryResult.getReportPlanAmt());
            //计划参考数
            reportData.addPlanReferenceAmt(reportDataQueryResult.getPlanReferenceAmt());
            // Each result is treated as the next version, so a queried version of 3 gives 4.
            reportData.setVersion(reportDataQueryResult.getVersion() + 1);
            reportData.setDimValList(currDimValList);
            reportData.setAmountUnit(reportDataQueryResult.getAmountUnit());
            reportData.setReportId(reportDataQueryResult.getReportId());
            reportData.setMainTable(reportDataQueryResult.isMainTable());

            // The offset is the row's current offset plus the result's, each first passed through
            // getValueIfNull.
            reportData.setOffsetAmt(CommonUtils.getValueIfNull(reportData.getOffsetAmt())
                    .add(CommonUtils.getValueIfNull(reportDataQueryResult.getOffsetAmt())));
            reportData.setRow(reportDataQueryResult.getRow());
            reportData.setCol(reportDataQueryResult.getCol());
            // 加上公式的取值
            reportData.putAllMetricVal(reportDataQueryResult.getMetricValMap());

            reportData.setRow(reportDataQueryResult.getRow());
            reportData.setCol(reportDataQueryResult.getCol());
            reportData.setSystemId(reportDataQueryResult.getSystemId());
            reportData.setDimList(currDimList);
            reportData.setReportPeriodId(reportDataQueryResult.getReportPeriodId());
            result.add(reportData);
        }
        return result;
    }

    /**
     * 填充自定义成员主字段与辅字段
     * @param entryDy
     * @param value
     * @param templateDim
     * @param customDimSeqMap
     */
    private static void fillCustomDimVal(DynamicObject entryDy, Object value, TemplateDim templateDim, Map<Long, Integer> customDimSeqMap) {
        Integer storeSeq = customDimSeqMap.get(templateDim.getDimensionId());
        String storeProperty = CustomDimSeqServiceImpl.seq2ReportCustomPropertyMap.get(storeSeq);
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_member");
        dynamicObject.set("id", value);
        entryDy.set(storeProperty, dynamicObject);
    }

}

/*
 * Turns one report header row plus lookups preloaded in a ReportBatchDataMapDTO into a Report, or
 * a SumPlanReport when the plan type is a summary plan. convertToSimpleReport fills only
 * header-level fields, and the needPropDTO flags switch optional parts on or off. convertToReport
 * also builds every ReportData row by reading two DataSets in lockstep: main-dimension entries and
 * detail entries. Both paths change the ReportTemplate passed in: the amount unit comes from the
 * parent template, and the org and period dimensions get new member scopes. For summary templates,
 * getDimMap stores a custom-dimension map in a thread-local that dealCustomMember later reads.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportDataType;
import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.CustomDimThreadLocalHelper;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.dto.ReportBatchDataMapDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.impl.DetailPlanFieldsRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.utils.DataSetUtil;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;

/**
 * @Description 新版转换器
 */
public class ReportPoNewConverter {

    /**
     * Builds the header-only form of a report. The auditor id is set only on this path, never in
     * convertToReport. The report period type must be set before setPeriodMember, because that
     * method reads it back from the report.
     */
    public static Report convertToSimpleReport(Row reportDO, ReportTemplate reportTemplate, ReportNeedPropDTO needPropDTO, ReportBatchDataMapDTO batchDataMap) {

        // 是否汇总方案
        boolean isSumPlan = ReportPlanTypeEnum.isSumPlan(reportDO.getString("reportplantype"));

        // 创建报表
        Report report = buildSimpleReport(reportDO, reportTemplate);

        // The auditor id is read straight from the row, with no user lookup, unlike the informant.
        if (needPropDTO.isNeedAuditErId()) {
            report.setAuditErId(reportDO.getLong("auditor.id"));
        }

        if (needPropDTO.isNeedInformantErId()) {
            setInformantErId(reportDO, report);
        }

        // 取报表模板的父模板id
        setParentTemplateId(reportDO, report, reportTemplate, batchDataMap);

        // 设置子报表信息
        if (isSumPlan) {
            // isSumPlan comes from the same reportplantype string that buildSimpleReport uses to
            // choose SumPlanReport, so the cast inside setSunReportSumRecordList holds.
            setSunReportSumRecordList(reportDO, report, batchDataMap);
        }

        if (needPropDTO.isNeedCompanyMember()) {
            //报表组织
            setCompanyMember(reportDO, report, batchDataMap);
        }

        // 报表查询条件中必须要有报表期间类型
        report.setReportPeriodType(batchDataMap.getReportPeriodType(reportDO.getLong("reportperiod")));

        // setPeriodMember needs the ReportPeriodType assigned just above; moving this block
        // earlier would leave it null.
        if (needPropDTO.isNeedPeriodMember()) {
            //报表期间
            setPeriodMember(reportDO, report, batchDataMap);
        }

        return report;
    }


    /**
     * Full conversion: header fields, plan type, declare window, attachment, change status, and
     * then all data rows. The report's data maps are removed from batchDataMap once the rows are
     * built.
     */
    public static Report convertToReport(Row reportDO, ReportTemplate reportTemplate, ReportNeedPropDTO needPropDTO, ReportBatchDataMapDTO batchDataMap) {

        // 创建报表
        Report report = buildSimpleReport(reportDO, reportTemplate);

        // 报表方案类型
        String reportPlanType = reportDO.getString("reportplantype");
        // The plan type is set only when the column is non-empty, so an empty value leaves the
        // report's existing default in place.
        if (EmptyUtil.isNoEmpty(reportPlanType)) {
            report.setReportPlanType(ITypeEnum.getByNumber(reportPlanType, ReportPlanType.class));
        }

        // 报表的申报起始时间
        report.setStartDate(reportDO.getDate("declarestartdate"));

        // 报表的申报截止时间
        report.setCloseDate(reportDO.getDate("declaredeadline"));

        // 报表附件
        Long attachId = reportDO.getLong("attachinfo.id");
        // An empty attachment id is not copied, so the report keeps whatever default its attachId
        // has.
        if (EmptyUtil.isNoEmpty(attachId)) {
            report.setAttachId(attachId);
        }

        // 变更状态
        report.setChangeStatus(ReportPlanChangeStatus.getByVal(reportDO.getString("changestatus")));

        if (needPropDTO.isNeedInformantErId()) {
            setInformantErId(reportDO, report);
        }

        // 取报表模板的父模板id
        setParentTemplateId(reportDO, report, reportTemplate, batchDataMap);

        // Checking the runtime type gives the same answer as re-reading reportplantype, since
        // buildSimpleReport chose the class from that string.
        boolean isSumPlan = report instanceof SumPlanReport;
        // 设置子报表信息
        if (isSumPlan) {
            setSunReportSumRecordList(reportDO, report, batchDataMap);
        }

        if (needPropDTO.isNeedCompanyMember()) {
            setCompanyMember(reportDO, report, batchDataMap);
        }

        // 报表查询条件中必须要有报表期间类型
        report.setReportPeriodType(batchDataMap.getReportPeriodType(reportDO.getLong("reportperiod")));

        if (needPropDTO.isNeedPeriodMember()) {
            setPeriodMember(reportDO, report, batchDataMap);
        }

        // 查询报表关联的报表数据明细信息
        ReportBatchDataMapDTO.ReportDataMap reportDataMap = batchDataMap.getReportDataMap(report.getId());
        // Index 0 holds the main-dimension entries and index 1 the detail entries;
        // buildReportDataList reads both positions.
        DataSet[] dataSets = reportDataMap.getDataSets();
        List<ReportData> reportDataList = buildReportDataList(report, reportTemplate, dataSets, batchDataMap);
        // This removal must come after buildReportDataList, because that method looks up the same
        // ReportDataMap again by report id.
        batchDataMap.removeReportDataMap(report.getId());

        // 设置报表数据
        report.setReportDataList(reportDataList);
        // The exchange-rate map is taken from the local reference, which is still held after the
        // entry has left batchDataMap.
        report.setExchangeRateMap(reportDataMap.getExchangeRateMap());
        return report;
    }


    /**
     * Creates the report object and copies the header columns shared by both entry points. The
     * concrete class, SumPlanReport or Report, depends on whether reportplantype is a summary
     * plan.
     */
    private static Report buildSimpleReport(Row reportDO, ReportTemplate reportTemplate) {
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

        // 是否启用初始化标志
        report.setInitFlag(reportDO.getBoolean("initflag"));

        // 业务状态
        report.setProcessStatus(ReportProcessStatus.getStatusByVal(reportDO.getString("billstatus")));

        // 方案状态
        report.setReportStatus(ReportStatus.getByVal(reportDO.getString("planstatus")));
        // 启用汇总参数配置
        Object configSnapshotId = reportDO.get("summaryconfigsnp");
        // The snapshot id is read as Object and cast to Long only when non-empty, so a missing
        // value leaves the snapshot id unset.
        if (EmptyUtil.isNoEmpty(configSnapshotId)) {
            report.setSumParamConfigSnapshotId((Long) configSnapshotId);
        }
        // 零报表标识
        report.setZeroReport(reportDO.getBoolean("zeroreport"));

        return report;
    }


    /**
     * Stores the informant id and resolves the display name from the cached bos_user record. If no
     * user is found, the name is set to null rather than failing.
     */
    private static void setInformantErId(Row reportDO, Report report) {
        Long userId = reportDO.getLong("informant.id");
        report.setInformantErId(userId);
        DynamicObject user = TmcDataServiceHelper.loadSingleFromCache(userId, "bos_user", "name");
        report.setInformanStr(user != null ? user.getString("name") : null);
    }


    /**
     * When the row names a parent template, records its id and overwrites the amount unit on the
     * shared ReportTemplate with the parent's amountunit. batchDataMap must already hold that
     * parent template record, because its result is dereferenced without a null check.
     */
    private static void setParentTemplateId(Row reportDO, Report report, ReportTemplate reportTemplate, ReportBatchDataMapDTO batchDataMap) {
        Object parentTemplateId = reportDO.get("parenttemplate.id");
        if (EmptyUtil.isNoEmpty(parentTemplateId)) {
            Long templateId = (Long) parentTemplateId;
            report.setParentTemplateId(templateId);
            DynamicObject template = batchDataMap.getTemplate(templateId);
            reportTemplate.setAmountUnit(AmountUnit.getByNumber(template.getString("amountunit")));
        }
    }


    /**
     * Only valid for a SumPlanReport, which the callers guarantee. Sets the inner-offset flag and
     * the child report sum records keyed by this report's id.
     */
    private static void setSunReportSumRecordList(Row reportDO, Report report, ReportBatchDataMapDTO batchDataMap) {
        SumPlanReport sumPlanReport = (SumPlanReport) report;
        sumPlanReport.setInnerOffset(reportDO.getBoolean("isinneroffset"));
        sumPlanReport.setSunReportSumRecordList(batchDataMap.getSumRecords(report.getId()));
    }


    /**
     * Assigns the org members of the report org. The template must contain an ORG dimension,
     * because findFirst().get() throws when none exists. The ORG dimension's member scope is then
     * replaced by exactly those org member ids.
     */
    private static void setCompanyMember(Row reportDO, Report report, ReportBatchDataMapDTO batchDataMap) {
        Long reportOrgId = reportDO.getLong("reportorg.id");
        List<OrgMember> orgMemberList = batchDataMap.getOrgDimMember(reportOrgId);
        report.setCompanyMemberList(orgMemberList);
        // 将组织维的范围设置到模版上
        List<TemplateDim> currTemplateDimList = report.getTemplate().getAllTemplateDim();
        TemplateDim companyTemplateDim = currTemplateDimList.stream().filter(item -> DimensionType.ORG == item.getDimType()).findFirst().get();
        companyTemplateDim.setMemberScope(orgMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));
    }


    /**
     * Works out the report's period members. It takes the period ids recorded for the report,
     * searches the system's period tree, keeps the members whose ids match, and sorts them by
     * start date. That list becomes both the report's period members and the template's PERIOD
     * member scope.
     */
    private static void setPeriodMember(Row reportDO, Report report, ReportBatchDataMapDTO batchDataMap) {
        ReportTemplate reportTemplate = report.getTemplate();

        // 报表查询条件中必须要有报表期间类型
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        Set<Long> periodObjList = batchDataMap.getPeriodList(report.getId());

        // 以报表期间类型为树的根节点，查询层级树所有成员
        List<DimMember> dimMembers = batchDataMap.getSystemPeriodMemberMap(report.getSystemId());

        // The list is copied so the later reassignment and filtering never change the list held in
        // batchDataMap.
        List<DimMember> childMembers = new ArrayList<>(dimMembers);
        // For a YEAR period type, the matching members are the top-level members themselves. For
        // other types, all descendants are flattened in. Example: a monthly report with period ids
        // {Jan, Feb} matches nothing among the year roots, but finds both among the flattened
        // children.
        if (reportPeriodType.getPeriodType() != PeriodType.YEAR) {
            childMembers = childMembers.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).collect(Collectors.toList());
        }
        // The cast to PeriodMember assumes every matched period-dimension member is a
        // PeriodMember. Sorting by start date puts the list in calendar order, whatever order the
        // id set has.
        List<PeriodMember> periodMemList = childMembers.stream().filter(item -> periodObjList.contains(item.getId())).map(item -> (PeriodMember) item)
                .sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());

        // 设置报表期间成员
        report.setPeriodMemberList(periodMemList);

        // 将报表期间范围设置到模版上
        List<TemplateDim> currTemplateDimList = reportTemplate.getAllTemplateDim();
        // The template must have a PERIOD dimension; otherwise get() throws.
        TemplateDim periodTemplateDim = currTemplateDimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get();
        periodTemplateDim.setMemberScope(periodMemList.stream().map(DimMember::getId).collect(Collectors.toList()));

        // 期初基础期间
        Long referencePeriod = reportDO.getLong("referenceperiod.id");
        // The reference (opening) period is searched first among the top-level members, then among
        // the flattened children. For YEAR reports, childMembers is just a copy of the top level,
        // so the second search adds nothing.
        if (EmptyUtil.isNoEmpty(referencePeriod)) {
            List<PeriodMember> referencePeriods = dimMembers.stream().filter(p -> Objects.equals(p.getId(), referencePeriod))
                    .map(PeriodMember.class::cast).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(referencePeriods)) {
                referencePeriods = childMembers.stream().filter(p -> Objects.equals(p.getId(), referencePeriod))
                        .map(PeriodMember.class::cast).collect(Collectors.toList());
            }
            // If the id matches neither list, get(0) throws, so the referenced period must exist
            // in this system's period tree.
            PeriodMember referencePeriodMember = referencePeriods.get(0);
            report.setReferencePeriodMember(referencePeriodMember);

            // 期初期间类型
            report.setReferencePeriodType(batchDataMap.getReportPeriodType(referencePeriod));
        }
    }


    /**
     * Builds one ReportData per main-entry row. Each row pairs with the detail row at the same
     * position, and the main and detail dimension values are collected into parallel lists:
     * dimList[i] is the dimension for dimValList[i]. Both DataSets are closed in all cases.
     */
    private static List<ReportData> buildReportDataList(Report report, ReportTemplate reportTemplate, DataSet[] dataSets, ReportBatchDataMapDTO batchDataMap) {
        List<ReportData> reportDataList = new LinkedList<>();

        // Summary plans, like summary templates, need the dimension-code map that getDimMap
        // builds.
        boolean isSumPlan = report instanceof SumPlanReport;

        // 自定义维度、维度编码映射
        Map<String, Long> dimMap = getDimMap(reportTemplate , isSumPlan);

        DataSet mainEntryDataSet = dataSets[0];
        DataSet detailEntryDataSet = dataSets[1];

        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        // 一般维度(主维度)
        Map<String, List<TemplateDim>> templateMainDimMap = allTemplateDim.stream()
                .filter(item -> item.getDimType() != DimensionType.DETAILDIM)
                .collect(Collectors.groupingBy(o -> o.getDimType().getNumber()));

        // 明细维度
        Map<String, TemplateDim> templateDetailDimMap = allTemplateDim.stream()
                .filter(item -> item.getDimType() == DimensionType.DETAILDIM)
                .collect(Collectors.toMap(o -> o.getDetailDimType().getNumber(), Function.identity(), (a, b) -> a));

        Long reportId = report.getId();
        ReportBatchDataMapDTO.ReportDataMap reportDataMap = batchDataMap.getReportDataMap(reportId);
        // 方案数据实体&明细数据
        Map<String, String> reportPlanDetailMappingWithEntry = reportDataMap.getDetailMapping();
        // 方案详细维度
        List<Dimension> detailDimList = reportDataMap.getDetailDimList();
        // 是否明细模板
        boolean detail = reportTemplate.getTemplateType().isDetail();
        // 数据源ID映射
        Map<Long, List<Long>> sourceIdMap = reportDataMap.getReportDataSourceIdMap();
        // 报表数据行录入辅助信息
        Map<Long, Map<Long, String>> reportDataAuxMap = reportDataMap.getReportDataAuxMap();

        try {
            while (mainEntryDataSet.hasNext()) {
                Row rowData = mainEntryDataSet.next();
                // The detail cursor advances together with the main cursor, before the id check,
                // so skipped rows still consume their detail row and the two streams stay aligned.
                Row detailData = detailEntryDataSet.next();
                Long rDId = rowData.getLong("maindimentry.id");
                // Rows with a null or 0 entry id are skipped and produce no ReportData.
                if (rDId == null || rDId.equals(0L)) {
                    continue;
                }
                // 生成报表数据
                ReportData reportData = getReportData(reportId, sourceIdMap, rowData, detailData, rDId);

                // 维度ID维度成员数据结合
                List<TemplateDim> dimList = new ArrayList<>(16);
                //维度成员ID集合
                List<Object> dimValList = new ArrayList<>(16);

                //表的主维度成员
                dealDimMemberDataOfMainDim(rowData, dimList, dimMap, templateMainDimMap, dimValList, reportTemplate);
                // For non-detail templates, the auxiliary flag is derived from the main dimensions
                // alone, because the detail dimensions have not been appended to dimList yet.
                if (!detail) {
                    reportData.setAuxiliaryInfo(ReportHelper.isAuxiliaryInfo(dimList, allTemplateDim));
                }
                //表的详细维度
                dealDimMemberDataOfDetailDim(detailData, dimList, dimMap, templateDetailDimMap, dimValList, reportTemplate, detailDimList, reportPlanDetailMappingWithEntry);
                reportData.setDimValList(dimValList);

                String amountUnitStr = rowData.getString("maindimentry.amountunit");
                // When the row carries no amount unit, the ReportData keeps its own default
                // instead of being set to null.
                if (!EmptyUtil.isEmpty(amountUnitStr)) {
                    reportData.setAmountUnit(AmountUnit.getByNumber(amountUnitStr));
                }

                // 报表数据行录入辅助信息
                if (reportDataAuxMap.containsKey(reportData.getId())) {
                    reportData.setAuxiliaryValMap(reportDataAuxMap.get(reportData.getId()));
                    reportData.setAuxiliaryInfo(true);
                }
                reportData.setDimList(dimList);
                reportDataList.add(reportData);

                //指标设置指标额字段
                MetricValueUtils.fillMetricValMap(reportData, report);
            }
        } finally {
            // 关闭流
            DataSetUtil.closeDataSet(mainEntryDataSet, detailEntryDataSet);
        }
        return reportDataList;
    }


    /**
     * Returns null unless the report is a summary plan or the template use is SUMMARY. In that
     * case it maps each dimension's basedata code to its dimension id, keeping the first on
     * duplicates, then adds the detail-dimension-type-to-id entries, which win on key clashes. For
     * SUMMARY templates it also stores a custom-dimension number-to-id map in
     * CustomDimThreadLocalHelper for dealCustomMember to use.
     */
    private static Map<String, Long> getDimMap(ReportTemplate reportTemplate, boolean isSumPlan) {
        Map<String, Long> dimMap = null;
        Long systemId = reportTemplate.getSystemId();
        boolean isSummary = reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY;
        Map<Object, DynamicObject> dimDataMap = Collections.emptyMap();
        if (isSumPlan || isSummary) {
            //普通维度、自定义维度编码映射
            dimDataMap = DimensionRepository.loadFromCache("id,basedata,number", new QFilter[]{new QFilter("bodysystem", "=", systemId)});
            dimMap = dimDataMap.values().stream().collect(
                    Collectors.toMap(item -> item.getString("basedata"), item -> item.getLong("id"), (a, b) -> a));

            //设置明细维度的映射
            dimMap.putAll(DetailPlanFieldsRepository.getDetailDimtypeIdMap(systemId));
        }
        //汇总多系统场景需要保存每个公司的绑定种子系统自定义维度
        if (isSummary) {
            // Only dimensions whose basedata is the CUSTOM type are collected here. This toMap has
            // no merge function, unlike the one above.
            Map<String, Long> customNumberIdMap = dimDataMap.values().stream()
                    .filter(dy -> Objects.equals(dy.getString("basedata"), DimensionType.CUSTOM.getNumber()))
                    .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("id")));
            CustomDimThreadLocalHelper.set(customNumberIdMap);
        }
        return dimMap;
    }


    /**
     * Copies the main-entry amounts, position and flags into a new ReportData. The row's own id
     * becomes reportId, while the caller's report id becomes linkedReportId. The remark comes from
     * the paired detail row. The source ids are null when the map has no entry for this row.
     */
    private static ReportData getReportData(Long reportId, Map<Long, List<Long>> sourceIdMap, Row rowData, Row detailData, Long rDId) {
        ReportData reportData = new ReportData();
        reportData.setPlanReferenceAmt(rowData.getBigDecimal("maindimentry.planreferenceamt"));
        reportData.setReportPlanAmt(rowData.getBigDecimal("maindimentry.reportplanamt"));
        reportData.setOriginalPlanAmt(rowData.getBigDecimal("maindimentry.orgplanamt"));
        reportData.setReportPlanAmt(rowData.getBigDecimal("maindimentry.reportplanamt"));
        reportData.setPlanAmt(rowData.getBigDecimal("maindimentry.planamt"));
        reportData.setOffsetAmt(rowData.getBigDecimal("maindimentry.offsetamt"));
        reportData.setActAmt(rowData.getBigDecimal("maindimentry.realamt"));
        reportData.setLockAmt(rowData.getBigDecimal("maindimentry.lockamt"));
        // 设置数据版本
        reportData.setVersion(rowData.getInteger("maindimentry.version"));
        reportData.setSourceIdList(sourceIdMap.get(rDId));
        reportData.setReportId(rowData.getLong("id"));
        reportData.setReportPeriodId(rowData.getLong("maindimentry.entryreportperiod"));
        reportData.setMainTable(rowData.getBoolean("maindimentry.maintable"));
        reportData.setRow(rowData.getInteger("maindimentry.origindatarow"));
        reportData.setCol(rowData.getInteger("maindimentry.origindatacol"));
        reportData.setId(rDId);
        reportData.setLinkedReportId(reportId);
        reportData.setDataType(ReportDataType.DIM_MEM);
        reportData.setEditable(false);
        reportData.setSystemId(rowData.getLong("maindimentry.system"));
        reportData.setVersion(rowData.getInteger("maindimentry.version"));
        reportData.setEffectFlag(rowData.getBoolean("maindimentry.effectflag"));
        reportData.setRemark(detailData.getString("detailentry.remark"));
        reportData.setSmartGelFlag(rowData.getBoolean("maindimentry.smartgelflag"));
        return reportData;
    }


    /**
     * Walks every main-dimension code-to-column mapping and appends each resolved dimension
     * together with its value. Custom dimensions are handed to dealCustomMember. Other dimensions
     * use the template's first dim of that type, or, for summary templates missing the type, a
     * TemplateDim built when dimMap knows the type.
     */
    private static void dealDimMemberDataOfMainDim(Row rowData, List<TemplateDim> dimList, Map<String, Long> dimMap,
                                                   Map<String, List<TemplateDim>> templateDimMap, List<Object> dimValList, ReportTemplate reportTemplate) {
        //报表的主维度field映射
        Set<Map.Entry<String, String>> mainDimEntrySet = ReportDataQueryService.MAINDIM_ENTRY_MAPPING_MAP.entrySet();
        //遍历录入field
        for (Map.Entry<String, String> mainDimEntry : mainDimEntrySet) {
            //维度编码
            String key = mainDimEntry.getKey();
            // A true result means the custom key was fully handled, even if nothing was appended,
            // so the generic path below must not run for it.
            if (dealCustomMember(rowData, dimList, templateDimMap, dimValList, reportTemplate, mainDimEntry, key)) {
                continue;
            }
            //field
            String widgetSign = mainDimEntry.getValue();
            Object value = rowData.get(widgetSign);
            // Empty values (null or 0) are dropped only for fixed templates. In other templates
            // the null or 0 is still appended against its dimension, which keeps one value slot
            // per dimension.
            if (value == null || value.equals(0L)) {
                if (reportTemplate.getTemplateType().isFixed()) {
                    continue;
                }
            }
            List<TemplateDim> templateDimList = templateDimMap.get(mainDimEntry.getKey());
            TemplateDim templateDim = null;
            // A summary template may lack a dimension that the data carries. If dimMap knows that
            // dimension type, a TemplateDim is built on the fly with the type, display name and
            // dimension id; otherwise the value is skipped.
            if (reportTemplate.getTemplateUse().isSummary() && EmptyUtil.isEmpty(templateDimList)) {
                //获取维度枚举
                DimensionType dimensionType = DimensionType.getDimsionByNumber(key);
                if (dimensionType == null || !dimMap.containsKey(dimensionType.getNumber())) {
                    //弹框可选的自定义维度中未维护
                    continue;
                }
                //汇总多系统方案支持自定义维度可选择
                templateDim = new TemplateDim();
                templateDim.setDimType(dimensionType);
                DimsionEnums dimensionByNumber = DimsionEnums.getDimsionByNumber(dimensionType.getNumber());
                // An unknown DimsionEnums code gives an empty name rather than null.
                templateDim.setDimensionName(dimensionByNumber == null ? "" : dimensionByNumber.getName());
                templateDim.setDimensionId(dimMap.get(dimensionType.getNumber()));
            } else if (!EmptyUtil.isEmpty(templateDimList)) {
                // Only the first template dim of a type is used for non-custom dimensions.
                templateDim = templateDimList.get(0);
            }
            if (templateDim == null) {
                continue;
            }
            dimList.add(templateDim);
            //获取维度方案member_xx
            dimValList.add(value);
        }
    }

    /**
     * Handles the custom-dimension key, whose mapped column string lists several columns separated
     * by commas. For SUMMARY templates, each column's member id is resolved to its owning custom
     * dimension through the thread-local map set in getDimMap, and only resolvable members are
     * appended. Returns true for the custom key and false for every other key.
     */
    private static boolean dealCustomMember(Row rowData, List<TemplateDim> dimList, Map<String, List<TemplateDim>> templateDimMap, List<Object> dimValList, ReportTemplate reportTemplate, Map.Entry<String, String> mainDimEntry, String key) {
        if (DimensionType.CUSTOM.getNumber().equals(key)) {
            //field
            String widgetSignStr = mainDimEntry.getValue();
            String[] widgetSigns = widgetSignStr.split(",");
            List<TemplateDim> templateDimList = templateDimMap.get(mainDimEntry.getKey());
            if (reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY) {
                for (String widgetSign : widgetSigns) {
                    Object value = rowData.get(widgetSign);
                    if (value == null || value.equals(0L)) {
                        if (reportTemplate.getTemplateType().isFixed()) {
                            continue;
                        }
                    }

                    //多系统汇编模板，获取录入值member_xx所归属的维度
                    //表的自定义维度
                    DimensionType dimensionType = DimensionType.getDimsionByNumber(key);
                    // This relies on getDimMap having run earlier for the same thread with a
                    // SUMMARY template; otherwise the thread-local holds no map for this report.
                    Long customDimIdByMemberId = CustomDimThreadLocalHelper.get().getCustomDimIdByMemberId((Long) value);
                    if (dimensionType != null && EmptyUtil.isNoEmpty(customDimIdByMemberId)) {
                        //汇总多系统方案支持自定义维度可选择
                        TemplateDim templateDim = new TemplateDim();
                        templateDim.setDimType(dimensionType);
                        templateDim.setDimensionId(customDimIdByMemberId);
                        dimValList.add(value);
                        dimList.add(templateDim);
                    }
                }
            } else if (!EmptyUtil.isEmpty(templateDimList)) {
                //获取录入的自定义维度member_xx, 只匹配单个member_xx到模板上
                Set<Long> valueSet = Arrays.stream(widgetSigns).map(rowData::get).filter(Objects::nonNull).map(Long.class::cast).collect(Collectors.toSet());
                for (TemplateDim templateDim : templateDimList) {
                    if (templateDim == null) {
                        continue;
                    }
                    // Each template custom dim adds exactly one value below, either the single
                    // match or 0L, so dimList and dimValList stay the same length.
                    dimList.add(templateDim);
                    //获取维度方案member_xx
                    Set<Long> tempSet = new HashSet<>(valueSet);
                    tempSet.retainAll(templateDim.getMemberScope());
                    if (tempSet.size() == 1) {
                        dimValList.addAll(tempSet);
                    } else {
                        //录入值与成员范围匹配不唯一时无法确定维值，暂不存储该自定义维度
                        dimValList.add(0L);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Appends one dimension and value for each detail mapping entry, where the key is a detail
     * dimension type number and the value is a column. The template dim comes from the template,
     * or for summary templates is built when dimMap has the type's enum name. Extra-code values
     * are converted according to the dimension's member type.
     */
    private static void dealDimMemberDataOfDetailDim(Row rowData, List<TemplateDim> dimList, Map<String, Long> dimMap,
                                                     Map<String, TemplateDim> templateDimMap, List<Object> dimValList, ReportTemplate reportTemplate,
                                                     List<Dimension> detailDimList, Map<String, String> reportPlanDetailMappingWithEntry) {

        for (Map.Entry<String, String> detailDimEntry : reportPlanDetailMappingWithEntry.entrySet()) {
            String key = detailDimEntry.getKey();
            String widgetSign = detailDimEntry.getValue();
            Object value = rowData.get(widgetSign);
            TemplateDim templateDim = templateDimMap.get(detailDimEntry.getKey());
            // The summary fallback looks up dimMap by detailDimType.name(), not by the number used
            // as the mapping key.
            if (reportTemplate.getTemplateUse().isSummary() && templateDim == null) {
                DetailDimType detailDimType = DetailDimType.getDimsionByNumber(key);
                if (detailDimType != null && dimMap.containsKey(detailDimType.name())) {
                    //汇总多系统方案支持自定义维度可选择
                    templateDim = new TemplateDim();
                    templateDim.setDimType(DimensionType.DETAILDIM);
                    templateDim.setDetailDim(true);
                    templateDim.setDetailDimType(detailDimType);
                    templateDim.setDimensionId(dimMap.get(detailDimType.name()));
                }
            }
            if (templateDim == null) {
                //待查找成员的维度模板中未维护
                continue;
            }
            //查询详细维度成员类型
            TemplateDim finalTemplateDim = templateDim;
            // The member type comes from the plan's detail dimension list matched by dimension id.
            // If no dimension matches, memberType is null and no conversion applies.
            Dimension dimension = detailDimList.stream().filter(item -> item.getId().equals(finalTemplateDim.getDimensionId())).findFirst().orElse(null);
            MemberType memberType = dimension != null ? dimension.getMemberType() : null;
            //方案明细模板中获取metric_1-N
            if (DetailDimType.isExtraCode(key)) {
                if (value != null && !EmptyUtil.isEmpty(value.toString())) {
                    //日期类型是date
                    if (MemberType.DATE == memberType) {
                        // A DATE value is held as epoch milliseconds in text, so it is parsed with
                        // Long.parseLong and wrapped in a Date. A BASE_DATA value such as "42"
                        // becomes the Long 42.
                        value = new Date(Long.parseLong(value.toString()));
                    } else if (MemberType.BASE_DATA == memberType) {
                        //基础资料类型是id
                        value = Long.valueOf(value.toString());
                    }
                }
                // An empty AMOUNT value becomes BigDecimal.ZERO, so amount detail dims never carry
                // null or empty text.
                if (MemberType.AMOUNT == memberType && EmptyUtil.isEmpty(value)) {
                    value = BigDecimal.ZERO;
                }
            }
            // Values for non-extra-code keys are appended exactly as read from the detail row.
            dimList.add(templateDim);
            dimValList.add(value);
        }
    }
}

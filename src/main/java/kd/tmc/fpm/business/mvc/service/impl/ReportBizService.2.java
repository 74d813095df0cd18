package kd.tmc.fpm.business.mvc.service.impl;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportGenerateInfo;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportWorkCalendar;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.business.utils.WorkCalenderLoadUtils;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

public class ReportBizService implements IReportBizService {
    private static Log logger = LogFactory.getLog(ReportBizService.class);

    private IDimensionRepository dimRepo =
            FpmServiceFactory.getBizService(IDimensionRepository.class);

    private IReportRepository reportRepo =
            FpmServiceFactory.getBizService(IReportRepository.class);


    /**
     * 移除下级已存在生效单据的生成信息，并提供警告信息。
     * @param result 用于返回警告信息。
     */
    private void filterReportGenerateInfoList(BitMap<Long, Long> bitMap
            , List<ReportGenerateInfo> reportGenerateInfoList
            , FpmOperateResult<List<Long>> result, FundPlanSystem system) {
        if (bitMap.isEmpty()) {
            return;
        }

        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        Map<Long, DimMember> dimMemberMap =
                orgDim.getAllDimMemberList()
                        .stream()
                        .collect(Collectors.toMap(DimMember::getId,
                                Function.identity(),
                                (a, b) -> a));

        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        Map<Long, PeriodMember> periodMemberMap =
                periodDim.getAllDimMemberList()
                        .stream()
                        .map(PeriodMember.class::cast)
                        .collect(Collectors.toMap(DimMember::getId
                                , Function.identity()
                                , (a, b) -> a));

        Set<String> periodNames = new LinkedHashSet<>(16);
        Set<String> sumOrgNames = new LinkedHashSet<>(16);

        Iterator<ReportGenerateInfo> iterator = reportGenerateInfoList.iterator();
        while (iterator.hasNext()) {
            ReportGenerateInfo reportGenerateInfo = iterator.next();
            Long reportOrgId = reportGenerateInfo.getReportOrgId();
            Long periodMemberId = reportGenerateInfo.getPeriodMemberId();
            // The key is the summary org id plus the period id, the same shape that
            // getEffectedReportBitMap stores, so a hit means an effective lower-level report
            // exists for this org and period.
            Set<Long> keys = ListHelper.asSet(new Long[]{reportOrgId, periodMemberId});
            Long one = bitMap.findOne(keys);
            if (one != null) {
                // A period or org id that is missing from the system's member maps fails here with
                // a NullPointerException.
                periodNames.add(
                        periodMemberMap.get(periodMemberId)
                                .getName()
                );
                sumOrgNames.add(
                        dimMemberMap.get(reportOrgId)
                                .getName()
                );
                // A hit drops the generate info from the caller's list in place, so the caller
                // only generates summary reports that are not blocked.
                iterator.remove();
            }
        }

        // Both name sets fill together on every hit, so this is true only when at least one
        // generate info was removed; one warning lists every affected period and org.
        if (EmptyUtil.isNoEmpty(periodNames) && EmptyUtil.isNoEmpty(sumOrgNames)) {
            String message = String.format(
                    ResManager.loadKDString("%1$s当期存在已生效的下级编报主体资金计划单据，暂不生成汇总主体“%2$s”的汇总单据。",
                            "ReportBizService_20",
                            "tmc-fpm-business", new Object[0]),
                    String.join("、", periodNames),
                    String.join("、", sumOrgNames)
            );
            result.setWarnMessage(message);
        }
    }

    /**
     * 查询当前已生效的下级编报计划单据。
     * @param sumPlanParamConfig 汇总参数
     * @param finalReportPeriodMemList 要生成的期间
     * @return 返回 BitMap，其中 key 为上级主体 id 与期间 id，value 为下级单据 id。
     */
    private BitMap<Long, Long> queryEffectedDownReport(List<ReportTemplate> templateList
            , SumPlanParamConfig sumPlanParamConfig
            , FundPlanSystem system, List<PeriodMember> finalReportPeriodMemList) {

        BitMap<Long, Long> bitMap = new BitMap<>(16);

        // With no config, no periods or no summary template nothing can block, so an empty map is
        // returned and the filter step does nothing.
        if (sumPlanParamConfig == null) {
            return bitMap;
        }

        if (EmptyUtil.isEmpty(finalReportPeriodMemList)) {
            return bitMap;
        }

        List<ReportTemplate> sumPlanReportTemplateList =
                templateList.stream()
                        .filter(reportTemplate -> reportTemplate.getTemplateUse().isSummary())
                        .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(sumPlanReportTemplateList)) {
            return bitMap;
        }

        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        Map<Long, DimMember> dimMemberMap =
                orgDim.getAllDimMemberList()
                        .stream()
                        .collect(Collectors.toMap(DimMember::getId,
                                Function.identity(),
                                (a, b) -> a));

        Map<Long, Set<Long>> childParentOrgIdMap = new HashMap<>(16);
        Set<Long> reportPeriodIds = finalReportPeriodMemList.stream()
                .map(DimMember::getId)
                .collect(Collectors.toSet());

        Map<Long, SumPlanParamConfigInfo> sumPlanParamConfigInfoMap =
                sumPlanParamConfig.getConfigInfoList()
                        .stream()
                        .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId,
                                Function.identity(),
                                (a, b) -> a));

        for (ReportTemplate sumPlanReportTemplate : sumPlanReportTemplateList) {
            List<Long> userIdList = sumPlanReportTemplate.getUserIdList();
            if (EmptyUtil.isEmpty(userIdList)) {
                continue;
            }
            for (Long userId : userIdList) {
                SumPlanParamConfigInfo sumPlanParamConfigInfo =
                        sumPlanParamConfigInfoMap.get(userId);

                // Every template user id must have an entry in the summary parameter config, or
                // the lookup returns null and this call fails.
                if (!sumPlanParamConfigInfo.isSumAuditNode()) {
                    continue;
                }
                // Template users are read as org member ids here; users that are not org members
                // are skipped.
                DimMember orgMember = dimMemberMap.get(userId);
                if (orgMember == null) {
                    continue;
                }
                // Each child of a summary-audit org is mapped to every summary org above it, so a
                // child under two such orgs blocks both.
                orgMember.getAllChildMember()
                        .stream()
                        .map(DimMember::getId)
                        .forEach(cId ->
                                childParentOrgIdMap.computeIfAbsent(cId
                                        , k -> new HashSet<>(16))
                                        .add(orgMember.getId()));
            }
        }
        // 查询生效的下级
        return getEffectedReportBitMap(childParentOrgIdMap, reportPeriodIds);
    }

    /**
     * 获取下级已生效的单据集合。
     * @param childParentOrgIdMap key 下级 id, value 父级 id。
     * @param reportPeriodIds 期间 id 集合。
     * @return 返回 BitMap，其中 key 为上级主体 id 与期间 id，value 为下级单据 id。
     */
    private BitMap<Long, Long> getEffectedReportBitMap(
            Map<Long, Set<Long>> childParentOrgIdMap
            , Set<Long> reportPeriodIds) {

        String selectFields = String.join(","
                , "id"
                , "reportperiod"
                , "reportorg"
        );

        Set<Long> allChildren = childParentOrgIdMap.keySet();

        String mainTableProp = String.join(".", "template", "ismaintable");

        String reportPlanUse = String.join(".", "template", "templateuses");

        // Only effective planning reports on main-table templates count as blocking, and only for
        // the collected children and requested periods.
        QFilter qFilter = new QFilter("reportorg", "in", allChildren)
                .and(new QFilter("reportperiod", "in", reportPeriodIds))

                .and(new QFilter(mainTableProp, "=", true))

                .and(new QFilter(reportPlanUse, "=", TemplateUseType.PLANING.getNumber()))

                .and(new QFilter("planstatus", "=", ReportPlanStatusEnum.EFFECTIVE.getValue()));

        DynamicObjectCollection dynamicObjects =
                QueryServiceHelper.query("fpm_report",
                        selectFields,
                        new QFilter[]{qFilter});

        BitMap<Long, Long> bitMap = new BitMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long reportId = dynamicObject.getLong("id");
            long reportPeriodId = dynamicObject.getLong("reportperiod");
            long reportOrgId = dynamicObject.getLong("reportorg");

            // The parent set is copied before the period id is added, so the shared set in
            // childParentOrgIdMap is never changed; a child with no parent gets a key holding only
            // the period.
            Set<Long> parentOrgIds =
                    new HashSet<>(childParentOrgIdMap.getOrDefault(reportOrgId, Collections.emptySet()));

            // The period id goes into the same key set as the parent org ids, so each entry is
            // keyed by the parent orgs plus the period; filterReportGenerateInfoList looks it up
            // with the key set {reportOrgId, periodMemberId}.
            parentOrgIds.add(reportPeriodId);
            bitMap.addValue(parentOrgIds, reportId);
        }

        return bitMap;
    }

    private Date getStartDateEnd(ReportPrepare prepare, Date nextYear, ReportWorkCalendar workCalendar) {
        Date nowDate = new Date();
        Date startDateEnd = nowDate;
        //使用工作日历计算
        if (workCalendar != null && workCalendar.getStartDate() != null
                && workCalendar.getCalendarSet() != null && workCalendar.getCalendarSet().size() > 0) {
            Set<Date> calendarSet = workCalendar.getCalendarSet();
            //按工作日累计天数，超过 nextYear 后按自然日补足
            int index = 0;
            // Counts forward one day at a time from today and counts only days in the calendar
            // set, so it ends after startDateDay working days. For example, with 3 days from
            // Friday and weekends off, it ends on Wednesday.
            while (index < prepare.getStartDateDay()) {
                // Once the date passes nextYear the loaded calendar is treated as ended, and the
                // remaining days, startDateDay - index - 1 of them, are added as calendar days.
                // For example, with 5 days and 2 counted, 2 more days are added.
                if (startDateEnd.compareTo(nextYear) > 0) {
                    startDateEnd = DateUtils.getNextDay(startDateEnd, prepare.getStartDateDay() - index - 1);
                    return startDateEnd;
                }
                startDateEnd = DateUtils.getNextDay(startDateEnd, 1);
                if (calendarSet.size() > 0 && calendarSet.contains(startDateEnd)) {
                    index++;
                }
            }
            return startDateEnd;
        }
        // Without a usable calendar the start date is just today plus startDateDay calendar days.
        startDateEnd = DateUtils.getNextDay(nowDate, prepare.getStartDateDay());
        return startDateEnd;
    }

    private ReportWorkCalendar getWorkCalendar(Map<Long, ReportWorkCalendar> reportWorkCalendarMap,
                                               DimMember orgMember, Date dateFrom, Date dateTo) {
        if (orgMember == null) {
            return null;
        }
        Long sourceId = orgMember.getSourceId();
        // The cache is keyed by the org's source id, so orgs that share a source reuse one loaded
        // calendar. When no calendar exists, null is returned without caching, so the existence
        // check runs again next time.
        if (reportWorkCalendarMap.containsKey(sourceId)) {
            return reportWorkCalendarMap.get(sourceId);
        }
        if (!WorkCalenderLoadUtils.existCalendar(sourceId)) {
            return null;
        }

        ReportWorkCalendar reportWorkCalendar = WorkCalenderLoadUtils.loadWorkCalendar(orgMember, dateFrom, dateTo);
        reportWorkCalendarMap.put(orgMember.getSourceId(), reportWorkCalendar);
        return reportWorkCalendar;
    }


    private List<SumPlanRecord> buildSumPlanRecord(List<Report> reportList
            , FundPlanSystem system, Map<Long, ReportTemplate> backTemplateMap) {
        List<Report> sumPlanReportList =
                reportList.stream()
                        .filter(item -> item.getReportPlanType() == ReportPlanType.SUMPLAN)
                        .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(sumPlanReportList)) {
            return Lists.newArrayListWithCapacity(0);
        }
        // IDs are given to all summary reports before any grouping, because the sub-table reports
        // are matched to a main report and recorded by id below.
        long[] newIdS = DB.genLongIds("fpm_report", sumPlanReportList.size());
        for (int i = 0; i < sumPlanReportList.size(); ++i) {
            Report report = sumPlanReportList.get(i);
            report.setId(newIdS[i]);
        }
        // Each main-table summary report produces one record, and sub-table reports are grouped
        // under it.
        List<Report> mainReportList =
                sumPlanReportList.stream()
                        .filter(item -> item.getTemplate().isMainTable())
                        .collect(Collectors.toList());

        List<SumPlanRecord> sumPlanRecordList = new ArrayList<>(mainReportList.size());
        for (Report report : mainReportList) {
            List<Report> currSameReportList = new ArrayList<>(16);
            currSameReportList.add(report);
            ReportTemplate template = report.getTemplate();
            // The template must have a currency dimension, or get() throws NoSuchElementException.
            TemplateDim currencyTplDim =
                    template.getAllTemplateDim()
                            .stream()
                            .filter(item -> item.getDimType() == DimensionType.CURRENCY)
                            .findFirst().get();
            List<ReportTemplate> statAnalysisTemplateList = template.getStatAnalysisTemplateList();
            List<Long> anaBakTplIdList =
                    statAnalysisTemplateList.stream()
                            .map(item -> backTemplateMap.get(item.getId()).getId())
                            .collect(Collectors.toList());
            int analysisSize = anaBakTplIdList.size();

            List<OrgMember> companyMemberList = report.getCompanyMemberList();
            List<PeriodMember> periodMemberList = report.getPeriodMemberList();
            // The first period and company member are taken as the report's own period and org,
            // and sub-tables are matched on them.
            Long reportPeriodId = periodMemberList.get(0).getId();
            Long reportOrgId = companyMemberList.get(0).getId();
            logger.info("当前汇总主表：id:{}，reportOrgId:{}，reportPeriodId:{}",
                    report.getId(),
                    reportOrgId,
                    reportPeriodId);

            currSameReportList.addAll(
                    sumPlanReportList.stream()
                            .filter(item -> item.getParentTemplateId() != null
                                    && item.getParentTemplateId().equals(template.getCopyId())
                                    && item.getCompanyMemberList().get(0).getId().equals(reportOrgId)
                                    && item.getPeriodMemberList().get(0).getId().equals(reportPeriodId))
                            .collect(Collectors.toList())
            );
            logger.info("当前汇总主表+子表数量：{}", currSameReportList.size());
            SumPlanRecord sumPlanRecord = new SumPlanRecord();
            // This value is replaced below by the report ids; the period ids are stored separately
            // in setPeriodMemberIdList.
            sumPlanRecord.setSumPlanReportIdList(
                    report.getPeriodMemberList()
                            .stream()
                            .map(DimMember::getId)
                            .collect(Collectors.toList()));
            sumPlanRecord.setSystemId(report.getSystemId());
            sumPlanRecord.setName(report.getName());

            // A new record starts as DISABLE.
            sumPlanRecord.setReportStatus(ReportStatus.DISABLE);
            sumPlanRecord.setReportOrg(reportOrgId);
            sumPlanRecord.setReportType(periodMemberList.get(0).getPeriodTypeId());
            sumPlanRecord.setReportPeriod(reportPeriodId);
            sumPlanRecord.setOriginalReportIdList(
                    currSameReportList
                            .stream()
                            .map(Report::getId)
                            .collect(Collectors.toList())
            );
            sumPlanRecord.setSumPlanSumType(SumPlanSumType.REPORTPLAN);
            sumPlanRecord.setOrgId(reportOrgId);
            sumPlanRecord.setReportPeriodTypeId(report.getReportPeriodType().getReportPeriodId());
            sumPlanRecord.setReportPeriodId(reportPeriodId);

            sumPlanRecord.setCurrencyIdList(currencyTplDim.getMemberScope());

            //sumPlanCount
            sumPlanRecord.setReportCount(currSameReportList.size() + analysisSize);

            sumPlanRecord.setExchangeRateTableId(report.getExchangeRateTableId());
            sumPlanRecord.setRateDate(report.getExchangeRateDate());
            sumPlanRecord.setAmountUnit(template.getAmountUnit());
            sumPlanRecord.setSumPlanReportIdList(
                    currSameReportList.stream()
                            .map(Report::getId)
                            .collect(Collectors.toList())
            );
            sumPlanRecord.setAttachtplIdList(anaBakTplIdList);
            sumPlanRecord.setDeclareStartDate(report.getStartDate());
            sumPlanRecord.setDeclareEndDate(report.getCloseDate());
            sumPlanRecord.setPeriodMemberIdList(
                    report.getPeriodMemberList()
                            .stream()
                            .map(DimMember::getId)
                            .collect(Collectors.toList()));
            sumPlanRecordList.add(sumPlanRecord);
        }

        return sumPlanRecordList;
    }

    @Override
    public FpmOperateResult<Report> loadReport(Long reportId) {
        return loadReport(reportId,true, null);
    }

    @Override
    public FpmOperateResult<Report> loadReport(Long reportId, FundPlanSystem system, boolean isQueryRefData) {
        return loadReport(reportId, isQueryRefData, system);
    }

    @Override
    public FpmOperateResult<Report> loadReportContainRefData(Long reportId, FundPlanSystem system){
        return loadReport(reportId,true, system);
    }


    private FpmOperateResult<Report> loadReport(Long reportId,
                                                boolean isQueryRefData,
                                                FundPlanSystem system) {
        try {
            Report report = this.reportRepo.loadReport(reportId.longValue());
            // If no system is passed in, it is loaded from the report's own system id.
            if (system == null) {
                // 未传入体系时按报表体系加载
                system = this.dimRepo.loadSystem(report.getSystemId());
            }
            logger.info("报表初始化标识，{},{}", report.getId(), report.getInitFlag());
            FpmOperateResult<Report> rollDataResult = this.loadRollDataAndAutoPlanAmt(report, system); //滚存数据并自动带出计划金额
            // If the roll-forward step fails, its messages are returned and the later steps are
            // skipped.
            if (!rollDataResult.isSuccess()) {
                return FpmOperateResult.error(rollDataResult.getMessageList());
            }
            PeriodMember referencePeriodMember = report.getReferencePeriodMember();

            // Reference data is loaded only when the caller asks for it and the report has a
            // reference period. The same flag goes to trySplitReportData, because the data list
            // then mixes the two periods.
            boolean queryRefData = isQueryRefData && referencePeriodMember != null;
            // 需要查询参照期间数据，且报表配置了参照期间
            if (queryRefData) {
                List<ReportData> reportData =
                        this.loadReferencePeriodReportData(system,report);

                // The reference period rows are added to the report's own list, and
                // trySplitReportData separates them again by period.
                report.getReportDataList().addAll(reportData);
            }

            //明细手录指标合并 手录穿透
            this.mergeDetailInputReportData(system,report);

            this.trySplitReportData(report, queryRefData);
            TemplateInfoHelper.addSubjectFlowColIfDetailTemplateNeed(report.getTemplate(), system);

            return FpmOperateResult.success(report);

        } catch (KDBizException kdBizException) {
            return FpmOperateResult.error(kdBizException.getMessage());
        }
    }



    private void trySplitReportData(Report report, boolean queryRefData) {

        if (report.needSplit()) {

            ReportTemplate template = report.getTemplate();

            // A snapshot is taken before the report list is replaced, so the auxiliary and
            // reference rows can be added back after the split.
            List<ReportData> reportDataList = new ArrayList<>(report.getReportDataList());

            List<ReportData> auxiliaryReportData =
                    reportDataList.stream()
                            .filter(ReportData::isAuxiliaryInfo)
                            .collect(Collectors.toList());

            List<ReportData> reportData =
                    reportDataList.stream()
                            .filter(item -> !item.isAuxiliaryInfo())
                            .collect(Collectors.toList());

            // 当前期间数据，此时报表列表数据为 当前期间 + 参照期间
            if (queryRefData) {
                List<ReportData> currentPeriodReportData =
                        reportData.stream()
                                .filter(item ->
                                        !item.getDimValByDimType(DimensionType.PERIOD)
                                                .equals(report.getReferencePeriodMember().getId()))
                                .collect(Collectors.toList());

                // Before splitting, the list is reduced to current-period, non-auxiliary rows, so
                // the split sees only these rows.
                report.setReportDataList(currentPeriodReportData);
            }

            // When queryRefData is false, the report list still holds the auxiliary rows at this
            // point, and the same rows are added again at the end.
            MetricValueUtils.splitMetric(report);

            // 填充参照期间数据
            if (queryRefData) {
                List<ReportData> refReportData =
                        reportData.stream()
                                .filter(item ->
                                        item.getDimValByDimType(DimensionType.PERIOD)
                                                .equals(report.getReferencePeriodMember().getId()))
                                .collect(Collectors.toList());

                // Reference rows are split only by the reference positions of the template report
                // type that matches the report's period type.
                List<Long> metricIdList =
                        template.getReportTypeList()
                                .stream()
                                .filter(rt ->
                                        Objects.equals(rt.getReportTypeId(),
                                                report.getReportPeriodType().getReportPeriodId()))
                                .map(TemplateReportType::getReferencePosList)
                                .flatMap(Collection::stream)
                                .map(DimMember::getId)
                                .collect(Collectors.toList());

                List<ReportData> newReportDataList = MetricValueUtils.splitMetric(refReportData, report.getTemplate(), metricIdList);
                report.getReportDataList().addAll(newReportDataList);
            }
            // Auxiliary rows are never split and are added back last.
            report.getReportDataList().addAll(auxiliaryReportData);
        }
    }
}

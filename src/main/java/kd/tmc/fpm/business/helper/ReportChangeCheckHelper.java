/*
 * Checks plan change records so that no adjusted available balance ends up below zero. The public
 * entry points take data rows or record ids, load the records and their main-table reports in
 * batches of five, and check each record against its main change report. The per-record check
 * first drops change rows that need no check. It then merges the remaining rows by visible
 * main-dimension combination, together with the untouched source rows of the original report, and
 * fails on the first merged group whose plan plus adjustment minus locked minus actual amount is
 * negative. Repositories are shared static instances, and fund plan systems are cached per call in
 * a map keyed by system id.
 */
package kd.tmc.fpm.business.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.validate.report.ReportChangeSubmitValidator;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 校验工具类
 */
public class ReportChangeCheckHelper {

    public static ReportService reportService = new ReportService();
    /**
     * Shared by every call on every thread, so these repositories must not keep per-call state.
     */
    private static IPlanChangeRepository repository = new PlanChangeRepository();
    private static IReportRepository reportRepository = new ReportRepository();

    private static IDimensionRepository dimensionRepository = new DimensionRepository();

    /**
     * Number of record ids loaded per repository call; for example, 12 ids are handled as batches
     * of 5, 5 and 2.
     */
    private static final int CHECK_ADJUSTED_AVAILABLE_AMT_PER_BATCH_SIZE = 5;
    /**
     * Filled once in the static block. It picks which dimensions of a failing row are named in the
     * error message.
     */
    private static final Set<DimensionType> NOTIFY_DIMENSION_TYPE_SET;
    /**
     * Checks one record against its main-table change report and its original report, returning an
     * error for the first failing merged group or success if none fails or nothing needs checking.
     */
    public static FpmOperateResult<Void> checkAdjustedAvailableAmt(PlanChangeRecord planChangeRecord,
                                                                   PlanChangeReport planChangeReport, Report report,
                                                                   FundPlanSystem fundPlanSystem) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("checkAdjustedAvailableAmt_method")) {
            // 只处理计划金额指标
            FpmContext.get().put("dimMetric", EnumSet.of(TemplateMetricType.PLANAMT));
            // Only user-input, current-period, non-balance, leaf, non-formula, non-summary rows
            // with a non-zero adjustment reach the merge.
            List<ReportChangeData> waitCheckChangeDataList = filterWaitCheckAdjustedAvailableAmtData(planChangeReport, fundPlanSystem);
            // 根据模板进行聚合
            List<ReportChangeData> waitCheckCombinedChangeDataList = combineAdjustDataByTemplate(waitCheckChangeDataList, report, fundPlanSystem);

            // groupingBy builds a HashMap, so when several groups fail, which one is reported is
            // not fixed.
            for (ReportChangeData changeData : waitCheckCombinedChangeDataList) {
                // Available after adjustment = plan + adjustment − locked − actual; e.g. 100 +
                // (−30) − 50 − 30 = −10 < 0, so the record fails with this group's dimensions.
                if ((changeData.getPlanAmt().add(changeData.getCurrentAdjustAmt())).subtract(changeData.getLockAmt())
                        .subtract(changeData.getActAmt()).compareTo(BigDecimal.ZERO) < 0) {
                    String errorMessage = getErrorMessage(planChangeRecord, fundPlanSystem, changeData);
                    return FpmOperateResult.error(errorMessage);
                }
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * Builds the localized failure text from the record number and the member names of the row's
     * notify-type dimensions.
     */
    private static String getErrorMessage(PlanChangeRecord planChangeRecord, FundPlanSystem fundPlanSystem, ReportData reportData) {
        List<TemplateDim> dimList = reportData.getDimList();
        // Sorting by the submit validator's score keeps the dimension order in the message the
        // same as that validator's ordering.
        List<TemplateDim> templateDimList = dimList.stream()
                .filter(templateDim -> NOTIFY_DIMENSION_TYPE_SET.contains(templateDim.getDimType()))
                .sorted(Comparator.comparing(ReportChangeSubmitValidator::getScore)).collect(Collectors.toList());
        StringBuilder sb = new StringBuilder();
        for (TemplateDim templateDim : templateDimList) {
            // The dimension value is cast to Long, so a value of another type throws
            // ClassCastException here.
            Long memberId = (Long) reportData.getDimValByDimType(templateDim.getDimType(), templateDim.getDetailDimType());
            Dimension dimension = fundPlanSystem.getMainDimensionByDimType(templateDim.getDimType());
            List<DimMember> allDimMemberList = dimension.getAllDimMemberList();
            // findFirst().get() throws NoSuchElementException when the id is not among the main
            // dimension's members.
            DimMember member = allDimMemberList.stream().filter(dimMember -> Objects.equals(dimMember.getId(), memberId)).findFirst().get();
            // Names are joined with "/", e.g. three members give "A/B/C", with no leading
            // separator.
            if (sb.length() == 0) {
                sb.append(member.getName());
            } else {
                sb.append("/").append(member.getName());
            }
        }
        // Placeholder 1 is the record number and placeholder 2 is the joined member names; the
        // text comes from the resource key so it follows the user's language.
        String errorMessage = String.format(ResManager.loadKDString("计划调整单【%1$s】本次调整的维度组合【%2$s】的调整后可用余额小于0，有可能会导致计划执行超额，请确认后再提交。",
                "ReportChangeCheckHelper_1", "tmc-fpm-business", new Object[0]), planChangeRecord.getNumber(), sb);
        return errorMessage;
    }

    static {
        // Wrapped as unmodifiable below, so the shared static set cannot change after class load.
        Set<DimensionType> dimensionTypeSet = new HashSet<>(8);
        dimensionTypeSet.add(DimensionType.SUBJECTS);
        dimensionTypeSet.add(DimensionType.CURRENCY);
        dimensionTypeSet.add(DimensionType.COMPANY);
        dimensionTypeSet.add(DimensionType.PERIOD);
        dimensionTypeSet.add(DimensionType.SETTLEMENT_TYPE);
        NOTIFY_DIMENSION_TYPE_SET = Collections.unmodifiableSet(dimensionTypeSet);
    }

    /**
     * Reads each row's "id" into a set, so duplicate rows are checked once.
     */
    public static Pair<Boolean, String> checkAdjustedAvailableAmt(List<DynamicObject> dataList) {
        Set<Long> idSet = dataList.stream().map(item -> item.getLong("id"))
                .map(id -> id).collect(Collectors.toSet());
        return checkAdjustedAvailableAmt(idSet);
    }

    /**
     * Checks every record rather than stopping at the first failure. It returns (true, "") when
     * none fails, otherwise false with all messages joined by ";".
     */
    public static Pair<Boolean, String> checkAdjustedAvailableAmt(Collection<Long> planChangeRecordIds) {
        // Kept across batches, so each fund plan system is loaded at most once per call.
        Map<Long, FundPlanSystem> systemMap = Maps.newHashMapWithExpectedSize(8);
        List<String> hitInfoList = new LinkedList<>();
        List<Long> planChangeRecordIdList = new ArrayList<>(planChangeRecordIds);
        List<List<Long>> batchCheckList = Lists.partition(planChangeRecordIdList, CHECK_ADJUSTED_AVAILABLE_AMT_PER_BATCH_SIZE);
        for (List<Long> batch : batchCheckList) {
            List<PlanChangeRecord> planChangeRecords = repository.load(batch, true);
            // On a duplicate id the first loaded record is kept.
            Map<Long, PlanChangeRecord> changeRecordMap = planChangeRecords.stream().collect(Collectors.toMap(PlanChangeRecord::getId, Function.identity(), (a, b) -> a));
            // Only main-table change reports are gathered, so one report query serves the whole
            // batch.
            Set<Long> mainReportIdSet = planChangeRecords.stream().map(PlanChangeRecord::getChangeReportList).flatMap(Collection::stream)
                    .filter(report -> report.getTemplate().isMainTable()).map(PlanChangeReport::getReportId).collect(Collectors.toSet());
            List<Report> mainReports = reportRepository.loadReport(mainReportIdSet);
            Map<Long, Report> reportMap = mainReports.stream().collect(Collectors.toMap(Report::getId, Function.identity(), (a, b) -> a));
            // Walks the batch in its id order; ids that loaded no record are skipped without a
            // message.
            for (Long billPkId : batch) {
                PlanChangeRecord planChangeRecord = changeRecordMap.get(billPkId);
                if (Objects.isNull(planChangeRecord)){
                    continue;
                }
                Pair<Boolean, String> validatorResult = checkAdjustedAvailableAmt(planChangeRecord, reportMap, systemMap);
                if (!validatorResult.getLeft()) {
                    hitInfoList.add(validatorResult.getValue());
                }
            }
        }
        if (CollectionUtils.isNotEmpty(hitInfoList)) {
            return Pair.of(false, String.join(";", hitInfoList));
        } else {
            return Pair.of(true, "");
        }
    }
    /**
     * Picks the record's first main-table change report and adapts the FpmOperateResult to a
     * (passed, message) pair.
     */
    private static Pair<Boolean, String> checkAdjustedAvailableAmt(PlanChangeRecord planChangeRecord,
                                                                   Map<Long, Report> reportMap,
                                                                   Map<Long, FundPlanSystem> systemMap) {
        List<PlanChangeReport> changeReportList = planChangeRecord.getChangeReportList();
        // findFirst().get() throws NoSuchElementException when the record has no main-table change
        // report.
        PlanChangeReport planChangeReport = changeReportList.stream().filter(report -> report.getTemplate().isMainTable()).findFirst().get();
        Report report = reportMap.get(planChangeReport.getReportId());
        // Loads the record's fund plan system only when the shared map has no entry for its id
        // yet.
        FundPlanSystem fundPlanSystem = systemMap.computeIfAbsent(report.getSystemId(), key -> dimensionRepository.loadSystem(report.getSystemId()));
        FpmOperateResult<Void> result = checkAdjustedAvailableAmt(planChangeRecord, planChangeReport, report, fundPlanSystem);
        if (result.isSuccess()) {
            return Pair.of(true, "");
        } else {
            // All messages of a failed result are joined by ";" into one string.
            return Pair.of(false, result.getMessageList().stream().collect(Collectors.joining(";")));
        }
    }
    /**
     * 需要校验的数据：
     * 1、用户输入行。
     * 2、行中非合计科目。
     * 3、本次变更编制期间的维度组合数据。
     * 4、调整數不为0。
     */
    private static List<ReportChangeData> filterWaitCheckAdjustedAvailableAmtData(PlanChangeReport planChangeReport, FundPlanSystem fundPlanSystem) {
        // Balance-flow subjects are collected so that their rows can be left out of the check
        // below.
        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Set<Long> balanceSubjects = subjectDim.getAllDimMemberList(AccountMember.class).stream()
                .filter(item -> item.getFlowType() == FlowType.BALANCE)
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        // Template account settings with no children are the leaf subjects; only their rows are
        // checked.
        Set<Long> leafAcctMemberIds = planChangeReport.getTemplate().getAccountSettings().stream()
                .filter(o -> EmptyUtil.isEmpty(o.getChildren()))
                .map(TemplateAccountSetting::getAccountMemId)
                .collect(Collectors.toSet());
        // Formula and summary subjects are excluded even when they are leaves, since the next loop
        // also tests this set.
        Set<Long> formulaAndSummarySubjectIdSet = planChangeReport.getTemplate().getAccountSettings().stream()
                .filter(item -> item.getInputType() == ReportInputType.FORMULA || item.getInputType() == ReportInputType.SUMMARY)
                .map(TemplateAccountSetting::getAccountMemId)
                .collect(Collectors.toSet());
        // The period set holds the current report period plus its detail periods, if it has any.
        Set<Long> currReportPeriodIdSet = planChangeReport.getCurrentReportPeriodDetailIfHasDetail()
                .stream().map(DimMember::getId).collect(Collectors.toSet());
        currReportPeriodIdSet.add(planChangeReport.getCurrentReportPeriod().getId());
        Long periodDimId = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD).getId();

        List<ReportChangeData> waitCheckDataList = new LinkedList<>();
        List<ReportData> reportDataList = planChangeReport.getReportDataList();
        for (ReportData reportData : reportDataList) {
            // Every row of a change report is assumed to be a ReportChangeData; any other type
            // throws ClassCastException.
            ReportChangeData reportChangeData = (ReportChangeData) reportData;
            // 非用户输入行，排除
            if (reportChangeData.isAuxiliaryInfo()) {
                continue;
            }
            // 非本次变更期间，排除
            Object periodId = reportChangeData.getDimValByDimensionId(periodDimId);
            // The set holds Long ids, so a period value of another type never matches and the row
            // is dropped.
            if (!currReportPeriodIdSet.contains(periodId)) {
                continue;
            }
            // 余额类科目，排除
            Object value = reportChangeData.getDimValByDimensionId(subjectDim.getId());
            if (balanceSubjects.contains(value)) {
                continue;
            }
            // 非模板中的叶子科目，排除
            if (!leafAcctMemberIds.contains(value)) {
                continue;
            }
            if (formulaAndSummarySubjectIdSet.contains(value)){
                continue;
            }
            // compareTo ignores scale, so an adjustment of 0.00 is also treated as zero and
            // skipped.
            if (BigDecimal.ZERO.compareTo(reportChangeData.getCurrentAdjustAmt()) == 0) {
                continue;
            }
            waitCheckDataList.add(reportChangeData);
        }
        return waitCheckDataList;
    }

    /**
     * Merges the filtered change rows by visible main-dimension combination and adds the untouched
     * source rows of the same combination, giving one summed row per combination.
     */
    private static List<ReportChangeData>  combineAdjustDataByTemplate(
            List<ReportChangeData> reportChangeDataList, Report report, FundPlanSystem fundPlanSystem) {
        // With no rows it returns an empty list, so the caller's loop does nothing and the check
        // succeeds.
        if (CollectionUtils.isEmpty(reportChangeDataList)) {
            return new ArrayList<>(0);
        }
        // toMap has no merge function here, so duplicate row ids in the original report throw
        // IllegalStateException.
        Map<Long, ReportData> orgReportDataMap = report.getReportDataList().stream().collect(Collectors.toMap(ReportData::getId, Function.identity()));
        // Locked and actual amounts are copied from the original row; rows without an original
        // row, or whose original is missing, keep their own amounts.
        reportChangeDataList.forEach(item -> {
            Long originalReportDataId = item.getOriginalReportDataId();
            if (EmptyUtil.isNoEmpty(originalReportDataId)) {
                ReportData reportData = orgReportDataMap.get(originalReportDataId);
                if (Objects.nonNull(reportData)) {
                    item.setLockAmt(reportData.getLockAmt());
                    item.setActAmt(reportData.getActAmt());
                }
            }
        });
        // 按可见的主维度组合进行汇总
        Map<DimensionInfoBean, List<ReportChangeData>> dimInfo2ChangeDataMap = reportChangeDataList.stream()
                .collect(Collectors.groupingBy(changeData -> DimensionInfoHelper
                        .getDimensionInfoBeanByFilter(changeData, td -> td.isVisible() && td.getDimType().isMainDimensionType()))
                );
        // 通过索引的方式获取来源报表数据
        QueryIndexInfo<Object, ReportData> queryIndexInfo = report.getQueryIndexInfo(fundPlanSystem);
        List<ReportChangeData> combineAdjustDataList = new LinkedList<>();
        dimInfo2ChangeDataMap.forEach((dimensionInfoBean, changeDataList) -> {
            // 找出该维度组合下的所有来源行数据
            List<ReportData> sourceReportDataList = queryIndexInfo.findList(dimensionInfoBean);
            // 根据索引信息和明细调整数，分别累计金额
            ReportChangeData combineChangeData = new ReportChangeData((changeDataList.get(0)));
            changeDataList.stream().filter(changeData -> !Objects.equals(combineChangeData.getId(), changeData.getId())).forEach(changeData -> {
                // 叠加原始计划金额、计划金额、调整金额、冻结/调剂占用、实际占用
                combineChangeData.addPlanAmt(changeData.getPlanAmt());
                combineChangeData.setCurrentAdjustAmt((combineChangeData.getCurrentAdjustAmt().add(changeData.getCurrentAdjustAmt())));
                combineChangeData.setAdjustedPlanAmt(combineChangeData.getAdjustedPlanAmt().add(changeData.getAdjustedPlanAmt()));
                combineChangeData.addLockAmt(changeData.getLockAmt());
                combineChangeData.addActAmt(changeData.getActAmt());
                combineChangeData.addOriginalPlanAmt(changeData.getOriginalPlanAmt());
            });
            // 未被本次调整的来源数据，累计到汇总行里
            Set<Long> adjustedSourceReportDataIdSet = changeDataList.stream().map(ReportChangeData::getOriginalReportDataId).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
            // Untouched source rows add their plan amount to both plan and adjusted plan, with no
            // adjustment. E.g. a change row with plan 100, adjustment −40, locked 20 and actual
            // 10, plus an untouched row with plan 50, locked 30 and actual 0, gives 150 − 40 − 50
            // − 10 = 50, which passes.
            sourceReportDataList.stream().filter(reportData -> !adjustedSourceReportDataIdSet.contains(reportData.getId())).forEach(reportData -> {
                combineChangeData.addPlanAmt(reportData.getPlanAmt());
                combineChangeData.setAdjustedPlanAmt(combineChangeData.getAdjustedPlanAmt().add(reportData.getPlanAmt()));
                combineChangeData.addLockAmt(reportData.getLockAmt());
                combineChangeData.addActAmt(reportData.getActAmt());
                combineChangeData.addOriginalPlanAmt(reportData.getOriginalPlanAmt());
            });
            combineAdjustDataList.add(combineChangeData);
        });
        return combineAdjustDataList;
    }
}

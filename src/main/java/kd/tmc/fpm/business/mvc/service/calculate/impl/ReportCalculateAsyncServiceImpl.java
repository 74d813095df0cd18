/*
 * Recomputes actual amounts for balance subjects, meaning account members that carry a period
 * direction, on fund plan reports while a distributed mutex for the caller's lock id is held.
 * updateBeginEndSubjectRealAmount takes the lock and calls doUpdate. doUpdate works through the
 * reports in batches of five and holds back summary reports until every other batch is done. For
 * each batch, reportDataPrepare finds the related reports, updateBeginEndSubjectAmt narrows and
 * recalculates them, and doUpdate saves the returned cells one report at a time.
 */
package kd.tmc.fpm.business.mvc.service.calculate.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ReportDataSaveService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateAsyncService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateServiceFactory;
import kd.tmc.fpm.business.mvc.service.control.factory.RelateReportDataManagerFactory;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class ReportCalculateAsyncServiceImpl implements ReportCalculateAsyncService {

    private static final Log logger = LogFactory.getLog(ReportCalculateAsyncServiceImpl.class);

    /**
     * Number of report ids loaded, queried and saved per batch; Lists.partition leaves a shorter
     * last batch, e.g. 12 ids give batches of 5, 5 and 2.
     */
    private static final Integer BATCH_SIZE = 5;

    /**
     * Save service obtained from FpmServiceFactory; doUpdate uses it only for cells of non-summary
     * reports.
     */
    private IReportDataSaveService reportDataSaveServiceWithMDD = FpmServiceFactory.getBizService(IReportDataSaveService.class);

    /**
     * Directly constructed save service; doUpdate uses it only for cells of summary reports.
     */
    private IReportDataSaveService reportDataSaveService = new ReportDataSaveService();

    /**
     * Shared by reportDataPrepare, which queries subject cells of a batch, and by the summary
     * branch of calculateReport, which queries source cells by id.
     */
    private IReportDataQueryService dataQueryService = new ReportDataQueryService();

    private ReportRepository reportRepository = new ReportRepository();


    /**
     * Runs doUpdate only while holding the mutex for this operation and lockId. Every failure
     * inside the try block, including a lock that cannot be taken, is logged and swallowed, so the
     * caller gets neither an exception nor a signal that nothing was updated.
     */
    @Override
    public void updateBeginEndSubjectRealAmount(String lockId, Set<Long> reportIds, Long reportPeriodId, FundPlanSystem system) {
        // These assertions sit outside the try block, so a failing one reaches the caller before
        // any lock is requested.
        FpmAssertUtil.isNotEmpty(reportIds, "report id list is empty");
        FpmAssertUtil.isNotNull(system, "system is empty");

        logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount start, reportId:{}", reportIds.stream().map(Object::toString).collect(Collectors.joining(",")));
        boolean updateBeginEndSubjectRealAmount = false;
        try {
            // A false result means the lock was not granted; the exception thrown below is caught
            // by the same try, so a busy lock ends the call with only a log entry.
            updateBeginEndSubjectRealAmount = MutexServiceHelper.request(lockId, "tmc-fpm-business", "updateBeginEndSubjectRealAmount");
            if (!updateBeginEndSubjectRealAmount) {
                String errorMsg = ResManager.loadKDString("还在分布式事务中，不能操作。", "ReportCalculateAsyncServiceImpl_0", "tmc-fpm-business", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            doUpdate(reportIds, system);
        } catch (Exception e) {
            logger.error("error is:", e);
            return;
        } finally {
            //释放锁
            if (updateBeginEndSubjectRealAmount) {
                MutexServiceHelper.release(lockId, "tmc-fpm-business", "updateBeginEndSubjectRealAmount");
            }
        }

    }

    /**
     * All non-summary batches are saved before any summary report is processed. The summary branch
     * of calculateReport reads its source cells back through the query service, so any source
     * cells saved in the first loop are read with their new actual amounts.
     */
    private void doUpdate(Set<Long> reportIds, FundPlanSystem system) {

        // Puts only the ACTMAT metric into the shared FpmContext under "dimMetric" before anything
        // is loaded or queried, so code reading that entry later in the same context sees only
        // this metric.
        FpmContext.get().put("dimMetric", EnumSet.of(TemplateMetricType.ACTMAT));
        Dimension subject = system.getMainDimensionByDimType(DimensionType.SUBJECTS);

        // Keeps only account members with a period direction, keyed by id. The cast requires every
        // member of the subjects dimension to be an AccountMember, and a duplicate member id would
        // make toMap throw.
        Map<Long, AccountMember> subjectMap = subject.getAllDimMemberList().stream().
                map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()))
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));

        Set<Long> subjectMemberIds = subjectMap.keySet();
        // With no such subject no cell can change, so nothing is loaded or saved.
        if (CollectionUtils.isEmpty(subjectMemberIds)) {
            logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount start, 没有期初科目");
            return;
        }
        //汇总单报表ID，待编制单处理完成后再处理
        List<Long> sumPlanReportIdList = new ArrayList<>(16);


        //分批查询报表，每批5个，处理编制单的数据
        List<List<Long>> allReportPartition = Lists.partition(new ArrayList<>(reportIds), BATCH_SIZE);
        // Each batch is split: its summary report ids go to the second loop and the remaining ids
        // are processed now.
        for (List<Long> reportIdPart : allReportPartition) {

            //查询所有的报表数据

            List<Report> reports = reportRepository.loadSimpleReport(new HashSet<>(reportIdPart), t -> t.setNeedTemplate(true));
            if (CollectionUtils.isEmpty(reports)) {
                continue;
            }

            List<Long> reportPlanList = new ArrayList<>(16);
            // Summary reports are identified from the loaded reports, but the remainder is taken
            // from the requested ids. An id that did not load is therefore still passed on as a
            // non-summary report.
            Set<Long> sumPlanIds = reports.stream().filter(item -> item.getTemplate().getTemplateUse() == TemplateUseType.SUMMARY)
                    .map(Report::getId).collect(Collectors.toSet());

            if (!CollectionUtils.isEmpty(sumPlanIds)){
                reportIdPart.forEach(item -> {
                    if (!sumPlanIds.contains(item)){
                        reportPlanList.add(item);
                    }
                });
                // Summary ids accumulate across all batches and are handled only after this loop
                // ends.
                sumPlanReportIdList.addAll(sumPlanIds);
            }else {
                reportPlanList.addAll(reportIdPart);
            }

            if (CollectionUtils.isEmpty(reportPlanList)){
                continue;
            }
            // Returns null or the related reports for this batch; updateReportPlan then keeps only
            // reports with a planning template.
            List<Report> relateReports = reportDataPrepare(subject, subjectMemberIds, reportPlanList);

            if (CollectionUtils.isEmpty(relateReports)){
                continue;
            }

            //更新编制单数据
            List<ReportData> reportPlanReportData = updateReportPlan(system, subjectMap, relateReports);
            if (CollectionUtils.isEmpty(reportPlanReportData)) {
                continue;
            }
            // Cells are grouped by report id and saved one report at a time, each save carrying
            // the system id.
            Map<Long, List<ReportData>> collect = reportPlanReportData.stream().collect(Collectors.groupingBy(ReportData::getReportId));
            collect.forEach((k, v) -> {
                reportDataSaveServiceWithMDD.saveReportData(v, system.getId());
            });
            logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount 保存编制表单元格数据");
        }

        // Summary ids are re-partitioned into batches of five in the order they were collected.
        List<List<Long>> sumPlanPartition = Lists.partition(sumPlanReportIdList, BATCH_SIZE);
        for (List<Long> reportIdPart : sumPlanPartition) {
            List<Report> relateReports = reportDataPrepare(subject, subjectMemberIds, reportIdPart);
            if (CollectionUtils.isEmpty(relateReports)){
                continue;
            }
            //更新汇总数据
            List<ReportData> sumPlanReportData = updateSumReportPlan(system, subjectMap, relateReports);
            if (CollectionUtils.isEmpty(sumPlanReportData)) {
                continue;
            }

            // Summary cells are saved through the directly constructed service, not through the
            // one used for plan cells.
            Map<Long, List<ReportData>> collect = sumPlanReportData.stream().collect(Collectors.groupingBy(ReportData::getReportId));
            collect.forEach((k, v) -> {
                reportDataSaveService.saveReportData(v, system.getId());
            });
            logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount 保存汇总单单元格数据");

        }
    }

    /**
     * Queries the cells of the given reports that sit on one of the period-direction subjects and
     * drops auxiliary cells. It then asks the related-report manager chosen for those cells for
     * the matching reports. It returns null rather than an empty list when the id list, the query
     * result, the non-auxiliary cells or the related reports are empty, and callers test the
     * result with CollectionUtils.isEmpty.
     */
    private List<Report> reportDataPrepare(Dimension subject, Set<Long> subjectMemberIds, List<Long> reportIdPart) {
        if (CollectionUtils.isEmpty(reportIdPart)) {
            logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount 当前批次无报表需要处理");
            return null;
        }

        List<ReportData> allSubjectsReportData = dataQueryService.queryReportData(t -> {
            t.setReportIdS(Lists.newArrayList(reportIdPart));
            t.setDimIdList(Collections.singletonList(subject));
            t.setDimValList(Collections.singletonList(new ArrayList<>(subjectMemberIds)));
            t.setNeedDimIfValueIsNotEmpty(true);
        });
        if (CollectionUtils.isEmpty(allSubjectsReportData)) {
            logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount 查询报表无数据");
            return null;
        }

        // Auxiliary cells are removed before the manager is chosen, so a batch with only auxiliary
        // cells stops here.
        allSubjectsReportData = allSubjectsReportData.stream().filter(item -> !item.isAuxiliaryInfo()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(allSubjectsReportData)) {
            logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount 查询报表无数据");
            return null;
        }

        List<Report> relateReports = RelateReportDataManagerFactory
                .getRelateReportDataManager(allSubjectsReportData)
                .getRelateReports(allSubjectsReportData);

        if (CollectionUtils.isEmpty(relateReports)) {
            logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount 查询报表关联数据为空");
            return null;
        }
        return relateReports;
    }

    /**
     * Keeps reports whose template use is PLANING; an empty list is handled inside
     * updateBeginEndSubjectAmt, which returns an empty list.
     */
    private List<ReportData> updateReportPlan(FundPlanSystem system, Map<Long, AccountMember> subjectMap, List<Report> reportList) {
        List<Report> reportPlanList = reportList.stream()
                .filter(item -> item.getTemplate().getTemplateUse() == TemplateUseType.PLANING)
                .collect(Collectors.toList());

        return updateBeginEndSubjectAmt(system, subjectMap, reportPlanList);
    }

    /**
     * Keeps summary-template reports only, and returns an empty list without further work when
     * there are none.
     */
    private List<ReportData> updateSumReportPlan(FundPlanSystem system, Map<Long, AccountMember> subjectMap, List<Report> reportList) {
        List<Report> sumPlanReportList = reportList.stream()
                .filter(item -> item.getTemplate().getTemplateUse() == TemplateUseType.SUMMARY)
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(sumPlanReportList)){
            return Lists.newArrayListWithCapacity(0);
        }

        return updateBeginEndSubjectAmt(system, subjectMap, sumPlanReportList);

    }

    /**
     * Works only on reports whose template type is not a detail type. The first of these defines
     * the period set: its current report period plus that period's detail periods. Every report's
     * cell list is then replaced by its non-auxiliary cells in that set, so later steps and the
     * returned cells cover only current-period data.
     */
    private List<ReportData> updateBeginEndSubjectAmt(FundPlanSystem system, Map<Long, AccountMember> subjectMap, List<Report> reportList) {
        List<Report> mainReportList = reportList.stream()
                .filter(item -> !item.getTemplate().getTemplateType().isDetail())
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(mainReportList)) {
            logger.info("当前报表非固定表，跳过期初期末实际数赋值逻辑");
            return Lists.newArrayListWithCapacity(0);
        }


        // Periods and the first period for the whole list come from this one report, so all
        // reports in a call are treated as sharing its reporting period.
        Report mainReport = mainReportList.get(0);

        Set<Long> idSet = new HashSet<>();
        idSet.add(mainReport.getCurrentReportPeriod().getId());
        List<PeriodMember> currentReportPeriodDetail = mainReport.getCurrentReportPeriodDetail();

        if (!EmptyUtil.isEmpty(currentReportPeriodDetail)){
            idSet.addAll(currentReportPeriodDetail.stream().map(DimMember::getId).collect(Collectors.toSet()));
        }

        // Cells without a period value are excluded here, which also keeps null keys out of the
        // groupingBy in updateFirstPeriodBeginSubjectReportData.
        List<ReportData> allReportData = mainReportList.stream()
                .map(Report::getReportDataList)
                .flatMap(Collection::stream)
                .filter(item ->{
                    Object value = item.getDimValByDimType(DimensionType.PERIOD);
                    if (Objects.isNull(value)){
                        return false;
                    }
                    return idSet.contains((Long) value);
                })
                .filter(item -> !item.isAuxiliaryInfo())
                .collect(Collectors.toList());

        // The same period and auxiliary filter is applied per report and written back with
        // setReportDataList, replacing each report's cell list before updateAndGetResult runs.
        for (Report report: mainReportList){
            List<ReportData> reportDataList = report.getReportDataList();
            List<ReportData> currentData = reportDataList.stream()
                    .filter(item ->{
                        Object value = item.getDimValByDimType(DimensionType.PERIOD);
                        if (Objects.isNull(value)){
                            return false;
                        }
                        return idSet.contains((Long) value);
                    })
                    .filter(item -> !item.isAuxiliaryInfo())
                    .collect(Collectors.toList());
            report.setReportDataList(currentData);
        }


        PeriodMember firstPeriodMember = ReportHelper.getFirstPeriod(mainReport);

        // Sets actual to plan on the first period's beginning-subject cells and returns those
        // cells; updateActMount then copies these amounts by id into each report.
        List<ReportData> firstPeriodBeginSubjectReportData = updateFirstPeriodBeginSubjectReportData(subjectMap, firstPeriodMember, allReportData);

        // Presized to the filtered cell count; cells created during calculation that have no id
        // are removed before being added.
        List<ReportData> result = new ArrayList<>(allReportData.size());

        Consumer<Report> reportUpdateActConsumer = updateActMount(firstPeriodBeginSubjectReportData);
        Consumer<Report> reportCalculateConsumer = calculateReport(system);

        // Each report is updated, recalculated and appended to the shared result list in list
        // order.
        mainReportList.forEach(updateAndGetResult(system, reportUpdateActConsumer, reportCalculateConsumer, subjectMap, result));

        return result;
    }

    /**
     * Builds the per-report step. It copies the first-period actual amounts, rebuilds the report
     * tree for the system, and recalculates or re-sums actuals. It then rolls the first member of
     * getPeriodMemberList up to its parent periods, removes cells whose id is null and appends the
     * rest to result.
     */
    private Consumer<Report> updateAndGetResult(FundPlanSystem system, Consumer<Report> reportUpdateActConsumer, Consumer<Report> reportCalculateConsumer, Map<Long, AccountMember> subjectMap, List<ReportData> result) {
        return (report) -> {
            //期初期末赋值逻辑
            reportUpdateActConsumer.accept(report);

            report.rebuildTree(system);
            reportCalculateConsumer.accept(report);
            PeriodMember periodMember = report.getPeriodMemberList().get(0);

            report.sumToParentPeriodByScope(Lists.newArrayList(periodMember), system, false);
            //移除没有主键的数据
            List<ReportData> otherReportDataList = report.getReportDataList().stream().filter(item -> Objects.isNull(item.getId())).collect(Collectors.toList());
            report.getReportDataList().removeAll(otherReportDataList);

            result.addAll(report.getReportDataList());
        };
    }

    /**
     * Planning reports go through the formula calculation service with the report and system.
     * Every other report reaching here is a summary report, because the summary loop filters on
     * SUMMARY; each of its cells gets its actual amount rebuilt from its source cells.
     */
    private Consumer<Report> calculateReport(FundPlanSystem system) {
        ReportCalculateService calculateService = ReportCalculateServiceFactory.getService();
        return (report) -> {
            TemplateUseType templateUse = report.getTemplate().getTemplateUse();
            if (TemplateUseType.PLANING == templateUse) {
                ReportCalculateDTO reportCalculateDTO = new ReportCalculateDTO();
                reportCalculateDTO.setReport(report);
                reportCalculateDTO.setSystem(system);
                calculateService.calculateReport(reportCalculateDTO);
            } else {
                // Distinct ids, so a source cell shared by several summary cells is queried once.
                List<Long> remainReportDataIds = report.getReportDataList()
                        .stream()
                        .map(ReportData::getSourceIdList)
                        .flatMap(Collection::stream)
                        .distinct()
                        .collect(Collectors.toList());
                // When no cell has sources, actual amounts keep their current values, because the
                // reset to zero below is never reached.
                if (EmptyUtil.isEmpty(remainReportDataIds)){
                    logger.warn("所有关联数据都为空");
                    return;
                }
                List<ReportData> sourceReportDataList = dataQueryService.queryReportData(t -> t.setIdList(remainReportDataIds));
                if (EmptyUtil.isEmpty(sourceReportDataList)){
                    logger.warn("所有关联数据都为空");
                    return;
                }
                // If the query returns the same id twice, the first cell is kept.
                Map<Long, ReportData> sourceReportDataMap = sourceReportDataList.stream()
                                                                                .collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
                for (ReportData sumReportData : report.getReportDataList()) {
                    // Reset first so the sum starts at zero; e.g. sources with actual 100 and 250
                    // in the same unit give 350, and a source that was not found adds nothing.
                    sumReportData.setActAmt(BigDecimal.ZERO);
                    List<Long> sourceIdList = sumReportData.getSourceIdList();
                    for (Long sourceId : sourceIdList) {
                        ReportData sourceReportData = sourceReportDataMap.get(sourceId);
                        if (Objects.isNull(sourceReportData)) {
                            logger.warn("sourceReportData is empty, source id:{}", sourceId);
                            continue;
                        }
                        // Each source amount is converted from its own amount unit to the summary
                        // cell's unit before it is added.
                        BigDecimal convertActAmt = AmountCurrencyRateHelper.convertAmt(sourceReportData.getActAmt(),
                                                                                       AmountUnit.convert(sourceReportData.getAmountUnit()),
                                                                                       AmountUnit.convert(sumReportData.getAmountUnit()));
                        sumReportData.addActAmt(convertActAmt);
                    }
                }
            }

        };
    }

    /**
     * Builds a consumer that copies actual amounts from the first-period beginning cells onto the
     * report's cells with the same id. Cells belonging to other reports are ignored because their
     * ids are not in the map. A duplicate cell id within one report makes toMap throw
     * IllegalStateException.
     */
    private Consumer<Report> updateActMount(List<ReportData> firstPeriodBeginSubjectReportData) {
        return report -> {

            Map<Long, ReportData> sourceDataMap = report.getReportDataList().stream().collect(Collectors.toMap(ReportData::getId, Function.identity()));

            firstPeriodBeginSubjectReportData.forEach(rd -> {
                ReportData reportData = sourceDataMap.get(rd.getId());
                if (Objects.nonNull(reportData)) {
                    reportData.setActAmt(rd.getActAmt());
                }
            });
        };
    }

    /**
     * Takes the given cells whose period is the current report period or one of its detail
     * periods, and groups them by report id and then by cell id; a duplicate cell id within one
     * report makes toMap throw.
     */
    private Map<Long, Map<Long, ReportData>> getCurrentPeriodAllReportData(Report mainReport, List<ReportData> allReportData) {
        List<PeriodMember> currentReportPeriodDetail = mainReport.getCurrentReportPeriodDetail();
        Set<Long> periodIds = currentReportPeriodDetail.stream().map(DimMember::getId).collect(Collectors.toSet());

        PeriodMember currentReportPeriod = mainReport.getCurrentReportPeriod();
        periodIds.add(currentReportPeriod.getId());

        List<ReportData> allReportDataByCurrentPeriod = allReportData.stream()
                .filter(item -> periodIds.contains((Long) item.getDimValByDimType(DimensionType.PERIOD)))
                .collect(Collectors.toList());

        //根据Report ID分组的取值单元格数据
        return allReportDataByCurrentPeriod.stream()
                .collect(Collectors.groupingBy(ReportData::getReportId,
                        Collectors.toMap(ReportData::getId, Function.identity())));
    }

    /**
     * 更新期间，当前编制的期间中的期初单元格
     */
    private List<ReportData> updateFirstPeriodBeginSubjectReportData(Map<Long, AccountMember> subjectMap, PeriodMember firstPeriodMember, List<ReportData> allReportData) {

        // groupingBy rejects null keys, but allReportData only holds cells with a period value, so
        // none reach this point.
        Map<Object, List<ReportData>> reportDataMapByPeriod = allReportData.stream()
                .collect(Collectors.groupingBy(i -> i.getDimValByDimType(DimensionType.PERIOD)));

        logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount 当前编报的第一个期间：{}", firstPeriodMember.getId());
        //获取第一个期间的期初单元格数据
        List<ReportData> firstPeriodReportData = reportDataMapByPeriod.getOrDefault(firstPeriodMember.getId(), Collections.emptyList());

        List<ReportData> firstPeriodBeginSubjectReportData = firstPeriodReportData.stream()
                .filter(item -> {
                    // A cell is kept only if its subject is in subjectMap, is a period account and
                    // has the BEGINNING direction.
                    Object subjectId = item.getDimValByDimType(DimensionType.SUBJECTS);
                    AccountMember accountMember = subjectMap.get((Long) subjectId);
                    if (Objects.isNull(accountMember)) {
                        return false;
                    }
                    if(!accountMember.isPeriodAccount()){
                        return false;
                    }
                    return PeriodDirection.BEGINNING == accountMember.getPeriodDirection();
                })
                .collect(Collectors.toList());

        firstPeriodBeginSubjectReportData.forEach(item -> {
            // The actual amount is set to the plan amount, e.g. a plan of 800 gives an actual of
            // 800.
            item.setActAmt(item.getPlanAmt());
            logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount 更新实际数, entryId:{}, actmount:{}", item.getId(), item.getActAmt());
        });

        return firstPeriodBeginSubjectReportData;
    }

    /**
     * Returns the period with the earliest start date among the detail periods and the current
     * report period, or the current report period when there are no detail periods. The current
     * period is appended to the detail list that the report returned.
     */
    private PeriodMember getFirstPeriodMember(Report mainReport) {
        List<PeriodMember> currentReportPeriodDetail = mainReport.getCurrentReportPeriodDetail();
        boolean hasDetail = !CollectionUtils.isEmpty(currentReportPeriodDetail);

        PeriodMember currentReportPeriod = mainReport.getCurrentReportPeriod();
        currentReportPeriodDetail.add(currentReportPeriod);

        PeriodMember firstPeriodMember = currentReportPeriod;

        if (hasDetail) {
            firstPeriodMember = currentReportPeriodDetail.stream()
                    .min(Comparator.comparing(PeriodMember::getStartDate))
                    .get();
        }
        return firstPeriodMember;
    }
}

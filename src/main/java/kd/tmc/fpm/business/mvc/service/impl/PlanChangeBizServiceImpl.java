/*
 * Runs the plan change workflow for fund plan reports. create opens a change record over a set of
 * reports and marks them as changing, save normalizes periods and detail-table rows before
 * persisting a record, and audit applies approved adjustments back onto the original reports.
 * Audit copies the main report first, folds amount and dimension changes into existing rows,
 * appends new rows with computed row and column positions, recalculates formula and summary
 * subjects, and rebuilds main-table sums from sub reports. It then pushes the amount differences
 * up to parent-organization summary reports and saves, all in one transaction. asyncAudit only
 * queues a task and a message so that audit can run later; reports are mutated in place as they
 * pass between the private steps.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.DetailEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IPlanChangeService;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.domain.service.impl.PlanChangeService;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.domain.service.impl.SumPlanService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mq.TMCMQPublisher;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportUpdateDTO;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskHandleServiceImpl;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.utils.FpmAssertUtil;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no per-call state; every collaborator is created once per instance, and the reports and
 * change records passed between methods carry all working data.
 */
public class PlanChangeBizServiceImpl implements IPlanChangeBizService {
    private static Log logger = LogFactory.getLog(PlanChangeBizServiceImpl.class);
    private IPlanChangeRepository repository;
    private IReportRepository reportRepository;
    private IDimensionRepository dimensionRepository;
    private IReportService reportService;
    private IPlanChangeService service;
    private ISumPlanService sumPlanService;
    private ISummaryConfigService iSummaryConfigService;
    /**
     * Used only at the end of audit to write every adjusted report in one batch.
     */
    private ReportDataSaveService reportDataSaveService;
    /**
     * Used by updateParentOrgSumData to run the keyed plan-amount update on summary report rows
     * and to save source-id, main-entry and detail-entry data.
     */
    protected IDataSaveService iDataSaveService;
    private TaskHandleService taskHandleService;


    /**
     * Builds concrete repositories and services directly; only the summary config service and the
     * data save service come from FpmServiceFactory.
     */
    public PlanChangeBizServiceImpl() {
        this.repository = new PlanChangeRepository();
        this.reportRepository = new ReportRepository();
        this.reportService = new ReportService();
        this.service = new PlanChangeService();
        this.dimensionRepository = new DimensionRepository();
        this.sumPlanService = new SumPlanService();
        iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);
        reportDataSaveService = new ReportDataSaveService();
        iDataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
        this.taskHandleService = new TaskHandleServiceImpl();
    }

    /**
     * Creates a change record from the main-table report among the given ids and flags every
     * loaded report as changing. Example: ids {11, 12}, where 12 is the main table, give a record
     * whose org and period come from report 12 and whose original report list is [11, 12].
     */
    @Override
    public FpmOperateResult<Long> create(Set<Long> reportIdS) {
        logger.info(String.format("创建调整单，reportIdS:【%s】", JSON.toJSONString(reportIdS)));
        PlanChangeRecord record = new PlanChangeRecord();
        ReportNeedPropDTO needPropDTO = new ReportNeedPropDTO();
        // These flags decide what loadSimpleReport fills in; the system id, company members and
        // period members with their period type are all read from the main report below, so
        // removing a flag leaves those reads without data.
        needPropDTO.setNeedReportPeriodType(true);
        needPropDTO.setNeedPeriodMember(true);
        needPropDTO.setNeedSystemId(true);
        needPropDTO.setNeedCompanyMember(true);
        List<Report> reports = this.reportRepository.loadSimpleReport(reportIdS, needPropDTO);
        // Only the first report whose template is a main table is used. If none is found, an error
        // is returned before anything is written.
        Optional<Report> first = reports.stream().filter(item -> item.getTemplate().isMainTable()).findFirst();
        if (!first.isPresent())
            return FpmOperateResult.error(ResManager.loadKDString("报表中未找到主表。", "PlanChangeBizServiceImpl_0", "tmc-fpm-business", new Object[0]));
        Report mainReport = first.get();
        record.setSystemId(mainReport.getSystemId());
        // Org, period type and period are all taken from element 0 of the main report's member
        // lists, so the main report must carry at least one company member and one period member.
        record.setReportOrg(mainReport.getCompanyMemberList().get(0).getId());
        record.setReportType(mainReport.getPeriodMemberList().get(0).getPeriodTypeId());
        record.setReportPeriod(mainReport.getPeriodMemberList().get(0).getId());
        record.setOriginalReportIdList(new ArrayList<>(reportIdS));
        // A new record always starts as an additional-amount adjustment dated now; the amount unit
        // follows the main template.
        record.setAdjustType(AdjustType.AMOUNT_ADDITIONAL);
        record.setApplyDate(new Date());
        record.setMainReportId(mainReport.getId());
        record.setAmountUnit(mainReport.getTemplate().getAmountUnit());

        Long recordId = 0L;
        // The record insert and the CHANGING status update share one transaction. Any exception
        // marks it for rollback and is returned as an error result instead of being thrown, so a
        // failed create leaves neither the record nor the status change behind.
        try (TXHandle txHandle = TX.required()) {
            try {
                recordId = this.repository.save(record);
                this.reportRepository.updateBaseInfo(
                        reports.stream().map(report -> new ReportUpdateDTO(report.getId(), ReportPlanChangeStatus.CHANGING)).collect(Collectors.toList()));
            } catch (Exception ex) {
                txHandle.markRollback();
                logger.error("创建调整单异常", ex);
                return FpmOperateResult.error(ex.getMessage());
            }
        }
        return FpmOperateResult.success(recordId);
    }

    @Override
    public PlanChangeRecord load(Long id) {
        // Loads the record and then fills each change report with data built from its original
        // report through populateReportDataList.
        PlanChangeRecord load = repository.load(id);
        populateReportDataList(Collections.singleton(load));
        return load;
    }

    @Override
    public PlanChangeRecord loadWithoutOriginalReportData(Long id) {
        // Uses the list load with fixed flags and takes element 0, so the id must exist or the get
        // fails.
        return repository.load(Collections.singletonList(id), false, true, true).get(0);
    }

    @Override
    public PlanChangeRecord load(Long id, Long reportId, FundPlanSystem system, PlanChangeHeader changeHeader) {
        // Loads the record restricted to one report, trims roll periods when the record does not
        // adjust them, and lets the domain service transfer the stored report into the matching
        // change report. findAny().get() fails if the record has no change report for reportId.
        PlanChangeRecord changeRecord = this.repository.load(id, reportId);
        removeReportRollPeriodMemberIfNeed(changeRecord);
        Report report = this.reportRepository.loadReport(reportId.longValue());
        PlanChangeReport changeReport = changeRecord.getChangeReportList().stream()
                .filter(o -> o.getReportId().compareTo(reportId) == 0).findAny().get();
        this.service.transfer(report, changeReport, system, changeHeader);
        return changeRecord;
    }

    /**
     * Validates and normalizes a change record before persisting it. Detail-template change
     * reports are checked against their original reports first. Roll-period members and
     * out-of-range data are then removed, which also sets each change report's new-data start row,
     * and only after that are new detail rows renumbered. Finally the domain beforeSave hook runs.
     * The renumbering reads the start row set in the earlier step, so the order must stay.
     */
    @Override
    public void save(PlanChangeRecord changeData, FundPlanSystem fundPlanSystem, List<Report> originalReports) {
        // 明细表检查数据
        Map<Long, PlanChangeReport> detailTempChangeReportMap = changeData.getChangeReportList().stream()
                .filter(planChangeReport -> planChangeReport.getTemplate().getTemplateType().isDetail())
                .collect(Collectors.toMap(PlanChangeReport::getReportId, Function.identity()));
        if (!detailTempChangeReportMap.isEmpty()) {
            // On duplicate original report ids the later report wins. The detail map above has no
            // merge function, so two change reports with the same report id make toMap throw
            // IllegalStateException.
            Map<Long, Report> originalReportMap = originalReports.stream()
                    .collect(Collectors.toMap(Report::getId, Function.identity(), (oldValue, newValue) -> newValue));
            // An original report missing from originalReports reaches the check as null.
            detailTempChangeReportMap.forEach((detailReportId, detailPlanChangeReport) -> ReportHelper
                    .checkDetailReportData(fundPlanSystem, originalReportMap.get(detailReportId), detailPlanChangeReport.getReportDataList()));
        }

        removeReportRollPeriodMemberIfNeed(changeData);
        removeReportRollPeriodDataIfNeed(changeData, originalReports);
        changeData.getChangeReportList().forEach(planChangeReport -> resetReportDataRowValIfDetailTemplate(planChangeReport, fundPlanSystem));
        this.service.beforeSave(changeData, fundPlanSystem, originalReports);
        this.repository.save(changeData);
    }

    /**
     * Queues an audit instead of running it. A WAITING task of the plan-change type is stored with
     * the change id and system id as JSON, and its group id is the system id. The task is saved
     * before the MQ message carrying the serialized task is published, so whoever handles the
     * message can find the stored record.
     */
    @Override
    public FpmOperateResult<Void> asyncAudit(Long id, Long systemId) {
        FpmAssertUtil.isNotNull(id, "plan change id is null");
        FpmAssertUtil.isNotNull(systemId, "systemId is null");

        TaskRecord taskRecord = new TaskRecord();
        taskRecord.setId(DB.genGlobalLongId());
        taskRecord.setTaskType(TaskType.REPORT_PLAN_CHANGE_TASK.name());
        taskRecord.setStatus(TaskStatus.WAITING.name());
        taskRecord.setGroupId(systemId.toString());
        Map<String, Object> param = new HashMap<>(2);
        param.put("planChangeId", id);
        param.put("systemId", systemId);
        taskRecord.setTaskInfo(SerializationUtils.toJsonString(param));
        this.taskHandleService.saveTask(taskRecord);
        TMCMQPublisher.sendFpmDefaultMsg(MQBusinessTypeEnum.LOCAL_SEQUENT_TASK, SerializationUtils.toJsonString(taskRecord));
        return FpmOperateResult.success();
    }

    /**
     * Applies an approved change record to its original reports and returns the report ids when
     * any change touches a beginning-period subject, otherwise an empty success. Writes happen
     * only inside the final transaction; everything before it mutates the loaded reports in
     * memory.
     */
    @Override
    public FpmOperateResult<Set<Long>> audit(Long id) {
        logger.info(String.format("计划调整审核，id:【%s】", id));
        PlanChangeRecord changeData = this.repository.load(Collections.singletonList(id), false, true, true).get(0);
        List<PlanChangeReport> changeReportList = changeData.getChangeReportList();

        Set<Long> reportIdS = changeReportList.stream().map(PlanChangeReport::getReportId).collect(Collectors.toSet());
        List<Report> reportList = this.reportRepository.loadReportWithAllDimension(reportIdS);

        // The summary config is looked up by the first loaded report's id. A null config means no
        // upward summarization, and sumToParentOrgDataPreDeal then returns an empty map.
        SumPlanParamConfig sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfig(reportList.get(0).getId());
        // The main report copy must be taken before the reverse-adjust steps below mutate
        // reportList, because sumToParentOrgData subtracts the copy's amounts from the adjusted
        // ones to get the differences to push upward.
        Map<Long, Report> mainReportCopyMap = sumToParentOrgDataPreDeal(sumPlanParamConfig, reportList);

        // Non-auxiliary change rows that point to an existing data row (original id present and
        // not 0), keyed by that id. Two change rows with the same original id make toMap throw.
        Map<Long, ReportChangeData> changeDataMap = changeReportList.stream().map(PlanChangeReport::getReportDataList).flatMap(Collection::stream)
                .map(item1 -> (ReportChangeData) item1).filter(item1 -> Objects.nonNull(item1.getOriginalReportDataId()) && !item1.getOriginalReportDataId().equals(0L))
                .filter(item1 -> !item1.isAuxiliaryInfo()).collect(Collectors.toMap(ReportChangeData::getOriginalReportDataId, Function.identity()));
        // Non-auxiliary change rows with no original data id (null or 0) are new rows. They are
        // grouped by the report they belong to so they can be appended per report below.
        Map<Long, List<ReportChangeData>> changeDataNewMap = changeReportList.stream().map(PlanChangeReport::getReportDataList).flatMap(Collection::stream)
                .map(item1 -> (ReportChangeData) item1).filter(item1 -> Objects.isNull(item1.getOriginalReportDataId()) || item1.getOriginalReportDataId().equals(0L))
                .filter(item1 -> !item1.isAuxiliaryInfo()).collect(Collectors.groupingBy(ReportChangeData::getOriginalReportId));

        // Adds each change row's current adjust amount to the matching existing row. Example: plan
        // 100 with current adjust amount -20 becomes 80 and is marked dirty.
        reverseAdjustAmt2OriginalReportData(reportList, changeDataMap);
        reverseAdjustDim2OriginalReportData(reportList, changeDataMap);

        FpmContext fpmContext = FpmContext.get();
        // A system already placed in FpmContext under "fundSystem" is reused; otherwise it is
        // loaded by the record's system id.
        FundPlanSystem fundPlanSystem = fpmContext.get("fundSystem") != null ?
                (FundPlanSystem)fpmContext.get("fundSystem") :
                this.dimensionRepository.loadSystem(changeData.getSystemId().longValue());

        Dimension subject = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Collects the ids of subject members whose period direction is beginning. Every subject
        // member is cast to AccountMember.
        Set<Long> subjectIds = subject.getAllDimMemberList().stream().map(AccountMember.class::cast).filter(accountMember ->
                Objects.nonNull(accountMember.getPeriodDirection()) && accountMember.getPeriodDirection().isBeginning()).map(DimMember::getId).collect(Collectors.toSet());
        // Unlike the maps above, this check also looks at auxiliary rows. It only decides whether
        // the report ids are returned at the end.
        boolean hasChangeBeginPeriod = changeReportList.stream().map(PlanChangeReport::getReportDataList).flatMap(Collection::stream)
                .anyMatch(changeData1 ->{
                    Object subjectIdObj = changeData1.getDimValByDimType(DimensionType.SUBJECTS);
                    return EmptyUtil.isNoEmpty(subjectIdObj) && subjectIds.contains((Long)subjectIdObj);
                });
        // Appends new rows to each report. Reports without new rows are skipped, and only DETAIL
        // and FIXED templates get their amounts set before the rows are added.
        for (Report report : reportList) {
            List<ReportChangeData> reportChangeDataList = changeDataNewMap.get(report.getId());
            if (EmptyUtil.isEmpty(reportChangeDataList))
                continue;

            // For detail templates, each new row needs a column, and the column's meaning depends
            // on the template's column dimensions: an expanded column dimension maps each member
            // to its own column, otherwise all amounts go to the single plan-amount column.
            if (report.getTemplate().getTemplateType() == TemplateType.DETAIL) {
                Pair<TemplateDim, Map<Object, Integer>> colPair;
                Map<Object, Integer> dimValAndColMap = new HashMap<>(16);
                List<TemplateDim> colDimList = report.getTemplate().getColDimList();
                Optional<TemplateDim> expandOpt = colDimList.stream().filter(TemplateDim::isExpand).findFirst();
                // With an expanded column dimension, dimValAndColMap maps each expanded member id
                // to its column index, and each row later takes the column of its own dimension
                // value.
                if (expandOpt.isPresent()) {
                    TemplateDim templateDim = expandOpt.get();
                    fillTemplateExpendDimColSequence(templateDim, report, dimValAndColMap);
                    colPair = Pair.of(templateDim, dimValAndColMap);
                } else {
                    // Without an expanded dimension, a plan-amount column dimension is required;
                    // if it is missing, audit stops with an error before any write.
                    Optional<TemplateDim> planAmtOpt = colDimList.stream().filter(item1 -> item1.getDetailDimType() == DetailDimType.PLAN_AMOUNT).findFirst();
                    if (!planAmtOpt.isPresent())
                        return FpmOperateResult.error(ResManager.loadKDString("明细表维度信息异常，计划金额维度不存在。", "PlanChangeBizServiceImpl_1", "tmc-fpm-business", new Object[0]));

                    TemplateDim planAmtDim = planAmtOpt.get();
                    int sequence = calTemplateSequenceIfNeed(report.getTemplate(), planAmtDim);
                    // A single entry whose key and value are both the plan-amount column, shifted
                    // by one when subject flow pushes it right, as computed in
                    // calTemplateSequenceIfNeed.
                    dimValAndColMap.put(sequence, sequence);
                    colPair = Pair.of(planAmtDim, dimValAndColMap);
                }

                // The left side lists the page dimension ids; the right side gives, per page key,
                // the highest row already used by existing data. New rows are numbered after that
                // row.
                Pair<List<Long>, Map<String, Integer>> detailReportPageDimListAndDataMaxRowMapPair =
                        ReportHelper.getDetailReportPageDimListAndDataMaxRowMap(report, report.getTemplate(), fundPlanSystem);
                List<Long> pageDimIdList = detailReportPageDimListAndDataMaxRowMapPair.getLeft();
                Map<String, Integer> pageDataMaxRowMap = detailReportPageDimListAndDataMaxRowMapPair.getRight();
                Map<String, Integer> pageRowOffsetMap = new HashMap<>(4);
                Map<String, Integer> pagePreChangeDataRowMap = new HashMap<>(4);
                Map<Long, Integer> pageDimIdIdxMap = new HashMap<>(4, 1f);
                // Sorting by row is required: the renumbering below only starts a new row when the
                // incoming row differs from the previous one on the same page, so rows that share
                // a number must arrive together.
                reportChangeDataList.sort(Comparator.comparingInt(ReportData::getRow));
                for (ReportChangeData item : reportChangeDataList) {
                    rebuildDetailReportChangeDataRowIfAudit(item, pageDimIdList, pageDataMaxRowMap, pageRowOffsetMap, pageDimIdIdxMap, pagePreChangeDataRowMap);

                    // In the plan-amount case the map holds exactly one entry, so its value is the
                    // column for every row.
                    if (colPair.getLeft().getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                        Map<Object, Integer> right = colPair.getRight();
                        Map.Entry<Object, Integer> next = right.entrySet().iterator().next();
                        item.setCol(next.getValue());
                    } else {
                        Object dimVal = item.getDimValByDimType(colPair.getLeft().getDimType(), colPair.getLeft().getDetailDimType());
                        item.setCol(colPair.getRight().get(dimVal));
                    }

                    // New rows enter the report with their adjusted amount as both current and
                    // original plan amount, and are flagged dirty so the batch update writes them.
                    item.setPlanAmt(item.getAdjustedPlanAmt());
                    item.setOriginalPlanAmt(item.getAdjustedPlanAmt());
                    item.setDirty(Boolean.TRUE);
                }
            } else if (report.getTemplate().getTemplateType() == TemplateType.FIXED) {
                reportChangeDataList.forEach(item1 -> {
                    item1.setPlanAmt(item1.getAdjustedPlanAmt());
                    item1.setOriginalPlanAmt(item1.getAdjustedPlanAmt());
                    item1.setDirty(Boolean.TRUE);
                });
            }

            // Rows of other template types are also appended, without the amount reset.
            report.getReportDataList().addAll(reportChangeDataList);
        }

        // 从表公式项与汇总项是否需要计算
        FpmOperateResult<Void> adjustFormulaAndSummarySubjectResult =
                adjustFormulaAndSummarySubjectReportData(reportList, changeReportList, fundPlanSystem);
        // Formula or summary recalculation errors end the audit before anything is written.
        if (!adjustFormulaAndSummarySubjectResult.isSuccess()) {
            return FpmOperateResult.error(adjustFormulaAndSummarySubjectResult.getMessageList());
        }

        // 根据从表的汇总信息，重构主表数据
        rebuildAdjustedReportData(reportList, fundPlanSystem);

        // 根据配置的汇总参数，向上汇总
        try (TXHandle txHandle = TX.required()) {
            // Upward summarization and the report save share this transaction. A failed summary
            // marks rollback and returns its messages, so parent-organization updates already made
            // are undone along with the save.
            try {
                // Returns the ids of the parent summary reports that were updated, or an empty
                // list when nothing needed summarizing.
                FpmOperateResult<List<Long>> sumResult = sumToParentOrgData(reportList, mainReportCopyMap, sumPlanParamConfig, fundPlanSystem);
                if (!sumResult.isSuccess()) {
                    txHandle.markRollback();
                    return FpmOperateResult.error(sumResult.getMessageList());
                }

                // 更新编制数
                Set<Long> reportIds = reportList.stream().map(Report::getId).collect(Collectors.toSet());
                reportIds.addAll(sumResult.getData());


                // The save runs after the upper summary is pushed, and both updates are written in
                // one transaction.
                this.reportDataSaveService.batchUpdateReport(reportList);
            } catch (RuntimeException ex) {
                // Runtime exceptions, including the KDBizException thrown by
                // updateParentOrgSumData, roll back all summary writes and the report save before
                // being rethrown to the caller.
                txHandle.markRollback();
                throw ex;
            }
        }

        // 若调整单分页中包有期初科目进行了修改调整
        if (hasChangeBeginPeriod) {
            // Only when a beginning-period subject was touched does the caller get the original
            // report ids back.
            return FpmOperateResult.success(reportIdS);
        }
        return FpmOperateResult.success();
    }

    /**
     * 获取汇总差分的数据，根据需要封装对应的信息在 SumPlanUpdateInfo 中
     */
    private FpmOperateResult<List<Long>> sumToParentOrgData(List<Report> adjustedReportList, Map<Long, Report> unAdjustReportMap, SumPlanParamConfig sumPlanParamConfig, FundPlanSystem fundPlanSystem) {
        // 获取要汇总到的上级集团（需要汇总没有配置参数则直接返回空集合）
        if (sumPlanParamConfig == null) {
            return FpmOperateResult.success(new ArrayList<>(0));
        }
        // The chain of parent organizations starts from the first company member of the first
        // adjusted report.
        OrgMember orgMember = adjustedReportList.get(0).getCompanyMemberList().get(0);
        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
        // When one org has several config entries, the first one is kept.
        Map<Long, SumPlanParamConfigInfo> configInfoMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));
        // 最底层的分支要汇总到的集团ID
        Long currOrgMemberId = orgMember.getId();
        List<Long> allParentSumOrgMemberIdList = new LinkedList<>();
        // Walks up the parentId links in the config. A parent is collected only when it is a
        // sum-audit node, and the walk stops at a parent that has no config entry. Example:
        // A→B→C→D, where B is not a sum-audit node, C is, and D has no config, yields [C].
        while ((Objects.nonNull(configInfoMap.get(currOrgMemberId)) && EmptyUtil.isNoEmpty(configInfoMap.get(currOrgMemberId).getParentId()))) {
            Long currParentOrgMemberId = configInfoMap.get(currOrgMemberId).getParentId();
            if (configInfoMap.containsKey(currParentOrgMemberId)) {
                if (configInfoMap.get(currParentOrgMemberId).isSumAuditNode()) {
                    allParentSumOrgMemberIdList.add(currParentOrgMemberId);
                }
                currOrgMemberId = currParentOrgMemberId;
            } else {
                break;
            }
        }
        if (EmptyUtil.isEmpty(allParentSumOrgMemberIdList)) {
            return FpmOperateResult.success(new ArrayList<>(0));
        }

        // 汇总时只需要考虑调整之后有编制数变化的主表即可
        List<Report> adjustedMainReportList = adjustedReportList.stream().filter(report -> report.getTemplate().isMainTable()).collect(Collectors.toList());
        // Only main-table reports are compared. Each one is paired with its unadjusted copy from
        // sumToParentOrgDataPreDeal, which must exist for every main report id here.
        List<Report> waitDealMainReportList = new ArrayList<>(adjustedMainReportList.size());
        // 调整之后有编制数增加或减少的数据则进行汇总
        for (Report adjustedReport : adjustedMainReportList) {
            Report dealReport = unAdjustReportMap.get(adjustedReport.getId());
            // Unadjusted rows keyed by id; on duplicate ids the first row is kept.
            Map<Long, ReportData> reportDataMapBeforeAdjust = dealReport.getReportDataList().stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));

            LinkedList<ReportData> adjustDiffReportDataList = new LinkedList<>();
            for (ReportData adjustedReportData : adjustedReport.getReportDataList()) {
                // 排除辅助项
                if (adjustedReportData.isAuxiliaryInfo())
                    continue;

                // A row that did not exist before the adjustment is pushed upward with its full
                // amount.
                if (!reportDataMapBeforeAdjust.containsKey(adjustedReportData.getId())) {
                    adjustedReportData.setDirty(Boolean.TRUE);
                    adjustDiffReportDataList.add(adjustedReportData);
                    continue;
                }

                ReportData dealReportData = reportDataMapBeforeAdjust.get(adjustedReportData.getId());
                // Example: 130 after the adjustment and 100 before give a difference of 30. When
                // the difference is zero, the row is left out.
                BigDecimal adjustAmt = adjustedReportData.getPlanAmt().subtract(dealReportData.getPlanAmt());
                if (!NumberUtils.equalsZero(adjustAmt)) {
                    // The copy's row is overwritten with the difference, so the copy now holds
                    // deltas and no longer the original amounts.
                    dealReportData.setPlanAmt(adjustAmt);
                    dealReportData.setDirty(Boolean.TRUE);
                    adjustDiffReportDataList.add(dealReportData);
                }
            }
            if (!adjustDiffReportDataList.isEmpty()) {
                // The copy keeps only the changed rows and becomes the input for upward
                // summarization.
                dealReport.setReportDataList(adjustDiffReportDataList);
                waitDealMainReportList.add(dealReport);
            }
        }
        if (EmptyUtil.isEmpty(waitDealMainReportList)) {
            return FpmOperateResult.success(new ArrayList<>(0));
        }

        // 获取所有汇总到的上级集团的汇总表
        PeriodMember periodMember = adjustedReportList.get(0).getPeriodMemberList().get(0);
        // Collects the ids of every summary report that is updated, in chain order.
        List<Long> sumReportIds = new LinkedList<>();
        ReportQDTO reportQDTO = new ReportQDTO();
        reportQDTO.setReportOrgIdList(allParentSumOrgMemberIdList);
        reportQDTO.setReportPeriodId(periodMember.getId());
        reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
        // Loads the SUMPLAN reports for the collected parent orgs in the adjusted report's period,
        // with template, company and period members filled.
        List<Report> reportList = reportRepository.loadSimpleReport(reportQDTO, propDTO -> {
            propDTO.setNeedTemplate(true);
            propDTO.setNeedCompanyMember(true);
            propDTO.setNeedPeriodMember(true);
        });
        // Groups the loaded summary reports by their first company member, so each parent org gets
        // its own list.
        Map<Long, List<Report>> reportMap = reportList.stream().collect(Collectors.groupingBy(d -> d.getCompanyMemberList().get(0).getId()));
        // Processes parents from the lowest upward. Each parent's summary reports are all computed
        // before any of them is written.
        for (Long parentOrgMemberId : allParentSumOrgMemberIdList) {
            List<Report> sumPlanReportList = reportMap.get(parentOrgMemberId);
            if (EmptyUtil.isEmpty(sumPlanReportList)) {
                continue;
            }
            LinkedList<SumPlanUpdateInfo> sumPlanUpdateInfoList = new LinkedList<>();
            for (Report report : sumPlanReportList) {
                // Each loaded report is cast to SumPlanReport, and the domain service works out
                // the rows to update and save from the delta reports.
                FpmOperateResult<SumPlanUpdateInfo> upperSumResult = sumPlanService.sumPlanReportChangeUpper(waitDealMainReportList, (SumPlanReport) report, fundPlanSystem);
                if (!upperSumResult.isSuccess()) {
                    // Writes for earlier parent orgs have already been issued at this point;
                    // undoing them depends on the caller's transaction rollback.
                    return FpmOperateResult.error(upperSumResult.getMessageList());
                }
                sumPlanUpdateInfoList.add(upperSumResult.getData());
            }
            // Null infos are skipped by updateParentOrgSumData. The id collection on the next line
            // reads getSumPlanReport from every info, so each info here must be non-null with a
            // report set.
            sumPlanUpdateInfoList.forEach(this::updateParentOrgSumData);
            sumPlanUpdateInfoList.stream().map(SumPlanUpdateInfo::getSumPlanReport).map(Report::getId).forEach(sumReportIds::add);
        }
        return FpmOperateResult.success(sumReportIds);
    }

    /**
     * Writes one parent's summary changes. Existing rows are updated first with a keyed statement.
     * If a summary report is set, the source-id entries are saved next, followed by each new data
     * row as a main entry and as a detail entry with the same id and the same parent report id.
     * Any failed update throws.
     */
    private void updateParentOrgSumData(SumPlanUpdateInfo sumPlanUpdateInfo) {
        if (Objects.isNull(sumPlanUpdateInfo)) {
            return;
        }
        // 更新编制数
        List<ReportData> updateReportDataList = sumPlanUpdateInfo.getUpdateReportDataList();
        logger.info("开始更新需要更新的编制数据：{}条", updateReportDataList.size());
        // The parameters are added as plan amount then id, and this order must match the
        // placeholders of the SUM_REPORT_REPORT_DATA_UPDATE_BY_ADJUST statement.
        FpmOperateResult<UpdateResult> updateResult = iDataSaveService.update(
                IDataSaveService.Constants.SUM_REPORT_REPORT_DATA_UPDATE_BY_ADJUST,
                updateReportDataList,
                (data, params) -> {
                    params.add(data.getPlanAmt());
                    params.add(data.getId());
                }
        );
        if (!updateResult.isSuccess()) {
            // A failed update becomes a KDBizException whose message joins all messages with ";",
            // so the calling transaction rolls back.
            throw new KDBizException(updateResult.getMessageList().stream().collect(Collectors.joining(";")));
        }
        // 更新 sourceId 数据，并保存编制数据
        if (Objects.nonNull(sumPlanUpdateInfo.getSumPlanReport())) {
            SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
            // 更新所有的SourceId数据
            logger.info("开始更新sourceId数据:{}条", sumPlanUpdateInfo.getSaveSourceIdEntryDataSet().size());
            iDataSaveService.saveEntryDataThrow(new ArrayList<>(sumPlanUpdateInfo.getSaveSourceIdEntryDataSet()), sumPlanReport.getId());
            List<ReportData> saveReportDataList = sumPlanUpdateInfo.getSaveReportDataList();
            logger.info("开始保存编制数据:{}条", saveReportDataList.size());
            List<MainEntryReportData> mainEntryReportDataList = new ArrayList<>(saveReportDataList.size());
            List<DetailEntryReportData> detailEntryReportDataList = new ArrayList<>(saveReportDataList.size());
            for (ReportData reportData : saveReportDataList) {
                // Every saved row produces both entry kinds, carrying the source row's id; only
                // the main entry gets the report's system id.
                MainEntryReportData mainEntryReportData = new MainEntryReportData(reportData);
                mainEntryReportData.setId(reportData.getId());
                mainEntryReportData.setSystemId(sumPlanReport.getSystemId());
                mainEntryReportDataList.add(mainEntryReportData);

                DetailEntryReportData detailEntryReportData = new DetailEntryReportData(reportData);
                detailEntryReportData.setId(reportData.getId());
                detailEntryReportDataList.add(detailEntryReportData);
            }
            // 保存主表
            iDataSaveService.saveEntryDataThrow(mainEntryReportDataList, sumPlanReport.getId());

            // 保存明细表
            iDataSaveService.saveEntryDataThrow(detailEntryReportDataList, sumPlanReport.getId());
        }
    }

    /**
     * @description 调整后公式项数据重新计算
     * @param: report
     * @param: fundPlanSystem
     */
    private FpmOperateResult<Void> formulaCalcHandle(Report report, FundPlanSystem fundPlanSystem) {
        // Limits calculation to the PLANAMT metric by placing it in FpmContext under "dimMetric"
        // before calculating. This method always returns success, so failures can only surface as
        // exceptions.
        FpmContext.get().put("dimMetric", EnumSet.of(TemplateMetricType.PLANAMT));
        this.reportService.calculateReport(report, fundPlanSystem);
        return FpmOperateResult.success();
    }

    /**
     * @description 加载调整数据的原始数据
     * @param records
     */
    private void populateReportDataList(Collection<PlanChangeRecord> records) {
        // Loads each distinct original report once, even when records share report ids, and then
        // lets the domain service build each change report's data from the report with the same
        // id. A change report whose id is not among the record's original ids gets null.
        Set<Long> reportIds = records.stream()
                .flatMap(record -> record.getOriginalReportIdList().stream())
                .collect(Collectors.toSet());
        List<Report> reports = reportRepository.loadReport(reportIds);
        Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
        for (PlanChangeRecord record : records) {
            List<PlanChangeReport> changeReportList = record.getChangeReportList();
            for (PlanChangeReport planChangeReport : changeReportList) {
                service.changeDataBuildByRD(planChangeReport, reportMap.get(planChangeReport.getReportId()));
            }
        }
    }


    private void fillSubjectFlowMapIfEmpty(ReportTemplate template, Map<FlowType, Set<Long>> subjectFlowMap, FundPlanSystem fundPlanSystem) {

        if (Objects.isNull(subjectFlowMap))
            return;

        if (!subjectFlowMap.isEmpty())
            return;

        if (Objects.isNull(template))
            return;

        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        if (EmptyUtil.isEmpty(allTemplateDim))
            return;

        Optional<TemplateDim> first = allTemplateDim.stream().filter(templateDim -> templateDim.getDimType() == DimensionType.SUBJECTS).findFirst();
        if (!first.isPresent())
            return;

        List<DimMember> allDimMemberList = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS).getMemberList();
        fillSubjectFlowMap(subjectFlowMap, allDimMemberList);
    }

    private void fillSubjectFlowMap(Map<FlowType, Set<Long>> subjectFlowMap, List<DimMember> allDimMemberList) {
        if (EmptyUtil.isEmpty(allDimMemberList))
            return;

        for (DimMember dimMember : allDimMemberList) {
            AccountMember accountMember = (AccountMember)dimMember;
            Set<Long> subjectIds = subjectFlowMap.computeIfAbsent(accountMember.getFlowType(), key -> new HashSet<>(16));
            subjectIds.add(accountMember.getId());
            fillSubjectFlowMap(subjectFlowMap, accountMember.getChildren());
        }
    }

    /**
     * @description 【列维度信息】填充自动展开的维度的列索引
     * @param: templateDim
     * @param: report
     * @param: dimValAndColMap
     */
    private void fillTemplateExpendDimColSequence(TemplateDim templateDim, Report report, Map<Object, Integer> dimValAndColMap) {
        // Gives consecutive column indexes to the members of an expanded column dimension,
        // starting at its template sequence (shifted for subject flow). For a non-period
        // dimension, a member scope [a, b, c] starting at 5 maps a→5, b→6, c→7.
        int sequence = calTemplateSequenceIfNeed(report.getTemplate(), templateDim);
        if (templateDim.getDimType() != DimensionType.PERIOD) {
            List<Long> memberScope = templateDim.getMemberScope();
            for (Long memberId : memberScope) {
                dimValAndColMap.put(memberId, sequence++);
            }
            return;
        }

        // For periods, the report's current period details come first, then the roll periods,
        // which are all period members after element 0.
        List<PeriodMember> currPeriodMemberList = report.getCurrentReportPeriodDetailIfHasDetail();
        for (PeriodMember periodMember : currPeriodMemberList) {
            dimValAndColMap.put(periodMember.getId(), sequence++);
        }

        boolean isRollContainsDetail = report.isRollContainsDetail();
        List<PeriodMember> rollPeriodMemberList = report.getPeriodMemberList().size() == 1 ? new ArrayList<>(0) : report.getPeriodMemberList().subList(1, report.getPeriodMemberList().size());
        boolean skip = false;
        boolean includeSubSum = templateDim.isIncludeSubSum();
        for (PeriodMember periodMember : rollPeriodMemberList) {
            // 滚动包含明细一直展开
            if (isRollContainsDetail) {
                List<PeriodMember> detailPeriodMemberList = periodMember.getAllChildMember().stream().map(PeriodMember.class::cast).collect(Collectors.toList());
                sequence = includeSubSum ? sequence + 1 : sequence;
                for (PeriodMember detailPeriodMember : detailPeriodMemberList) {
                    dimValAndColMap.put(detailPeriodMember.getId(), sequence++);
                }
                continue;
            }

            // 不包含明细只展开一项
            sequence = (includeSubSum && !skip) ? sequence + 1 : sequence;
            skip = true;
            dimValAndColMap.put(periodMember.getId(), sequence++);
        }
    }

    private void rebuildDetailReportChangeDataRowIfAudit(ReportChangeData reportChangeData, List<Long> pageDimIdList, Map<String, Integer> pageDataMaxRowMap,
            Map<String, Integer> pageRowOffsetMap, Map<Long, Integer> pageDimIdIdxMap, Map<String, Integer> pagePreChangeDataRowMap) {
        // Builds the page key of a change row from its values for the page dimensions, in
        // pageDimIdList order.
        List<Object> pageDimValList = new ArrayList<>(pageDimIdList.size());
        for (Long pageDimId : pageDimIdList) {
            // The index of each page dimension is found once, from the first row, and cached for
            // the whole report, so all rows must list their dimensions in the same order. getAsInt
            // throws if a row lacks a page dimension.
            Integer pageDimValIdx = pageDimIdIdxMap.computeIfAbsent(pageDimId, val -> {
                OptionalInt pageDimIdIdxOpt = IntStream.range(0, reportChangeData.getDimList().size()).filter(index -> {
                    Long dimId = reportChangeData.getDimList().get(index).getDimensionId();
                    return Objects.equals(dimId, pageDimId);
                }).findAny();
                return pageDimIdIdxOpt.getAsInt();
            });
            pageDimValList.add(reportChangeData.getDimValList().get(pageDimValIdx));
        }
        // Values are joined with "#". The key must match a key in pageDataMaxRowMap, because a
        // missing key fails when the null is unboxed to an int.
        String pageDimValStrKey = pageDimValList.stream().map(String::valueOf).collect(Collectors.joining("#"));
        int currPageOldDataMaxRow = pageDataMaxRowMap.get(pageDimValStrKey);
        int rowOffset = pageRowOffsetMap.getOrDefault(pageDimValStrKey, 0);
        int preChangeDataRow = pagePreChangeDataRowMap.getOrDefault(pageDimValStrKey, -1);
        // The offset per page only grows when a row number changes, so rows that shared a number
        // keep sharing one. Example: max row 5 and sorted rows 3, 3, 4 become 6, 6, 7.
        if (reportChangeData.getRow() != preChangeDataRow) {
            rowOffset++;
            pageRowOffsetMap.put(pageDimValStrKey, rowOffset);
        }
        pagePreChangeDataRowMap.put(pageDimValStrKey, reportChangeData.getRow());
        reportChangeData.setRow(currPageOldDataMaxRow + rowOffset);
    }

    private void reverseAdjustAmt2OriginalReportData(List<Report> reportList, Map<Long, ReportChangeData> changeDataMap) {
        // Applies the adjust amounts of every report in the list, so a change to any existing row,
        // main or sub, is folded in here.
        Set<Long> adjustedReportDataIdSet = changeDataMap.keySet();
        reportList.stream().map(Report::getReportDataList).flatMap(Collection::stream).filter(item -> adjustedReportDataIdSet.contains(item.getId())).forEach(reportData -> {
            ReportChangeData planChangeData = changeDataMap.get(reportData.getId());
            reportData.setPlanAmt(reportData.getPlanAmt().add(planChangeData.getCurrentAdjustAmt()));
            reportData.setDirty(Boolean.TRUE);
        });
    }

    private void reverseAdjustDim2OriginalReportData(List<Report> reportList, Map<Long, ReportChangeData> changeDataMap) {
        // Only main-report rows are considered, and if the list has no main report nothing
        // happens.
        Optional<Report> mainReportOpt = reportList.stream().filter(report -> report.getTemplate().isMainTable()).findAny();
        if (!mainReportOpt.isPresent()) {
            return;
        }
        for (ReportData reportData : mainReportOpt.get().getReportDataList()) {
            if (!changeDataMap.containsKey(reportData.getId())) {
                continue;
            }
            ReportChangeData changeData = changeDataMap.get(reportData.getId());
            DimensionInfoBean changeDataDimensionInfo = DimensionInfoHelper.getDimensionInfoBean(changeData);
            DimensionInfoBean reportDataDimensionInfo = DimensionInfoHelper.getDimensionInfoBean(reportData);
            // The changed row's dimensions replace the stored ones only when it carries more
            // dimension ids, and the row is then marked dirty so they are saved.
            if (changeDataDimensionInfo.getDimensionIdList().size() > reportDataDimensionInfo.getDimensionIdList().size()) {
                reportData.setDimList(changeData.getDimList());
                reportData.setDimValList(changeData.getDimValList());
                reportData.setDirty(Boolean.TRUE);
            }
        }
    }

    /**
     * 在期间没有变更的情况下将滚动期间的期间成员移除
     */
    private void removeReportRollPeriodMemberIfNeed(PlanChangeRecord planChangeRecord) {
        // 是否有对期间进行变更
        if (planChangeRecord.getAdjustRollPeriod()) {
            return;
        }
        // If the record does not adjust the roll period, every change report is cut down to its
        // first period member, and the period template dimension's member scope is cut down to its
        // first member.
        for (PlanChangeReport planChangeReport : planChangeRecord.getChangeReportList()) {
            List<PeriodMember> periodMemberList = planChangeReport.getPeriodMemberList();
            if (CollectionUtils.isNotEmpty(periodMemberList) && periodMemberList.size() > 1) {
                planChangeReport.setPeriodMemberList(Collections.singletonList(periodMemberList.get(0)));
            }
            ReportTemplate template = planChangeReport.getTemplate();
            Optional<TemplateDim> first = template.getAllTemplateDim().stream().filter(templateDim -> templateDim.getDimType() == DimensionType.PERIOD).findAny();
            if (first.isPresent()) {
                TemplateDim templateDim = first.get();
                List<Long> memberScope = templateDim.getMemberScope();
                if (CollectionUtils.isNotEmpty(memberScope) && memberScope.size() > 1) {
                    templateDim.setMemberScope(Collections.singletonList(memberScope.get(0)));
                }
            }
        }
    }

    /**
     * 移除没有变更的滚动期间的数据
     */
    private void removeReportRollPeriodDataIfNeed(PlanChangeRecord planChangeRecord, List<Report> originalReports) {
        // The same merge rule as in save applies here; each change report must have its original
        // report in originalReports, because its data list is read below.
        Map<Long, Report> originalReportMap = originalReports.stream().collect(Collectors.toMap(Report::getId, Function.identity(), (oldValue, newValue) -> newValue));
        for (PlanChangeReport planChangeReport : planChangeRecord.getChangeReportList()) {
            // 移除期间不在当前期间范围内的调整数据
            Set<Long> allPeriodMemberIdSet = planChangeReport.getAllPeriodMemberIds();
            // Only non-auxiliary change rows whose period value is outside the change report's
            // period ids are removed. Plain report rows and auxiliary rows always stay.
            planChangeReport.getReportDataList().removeIf(rt -> {
                if (!(rt instanceof ReportChangeData)) {
                    return false;
                }
                if (rt.isAuxiliaryInfo()) {
                    return false;
                }
                Object periodMemberId = rt.getDimValByDimType(DimensionType.PERIOD);
                return !allPeriodMemberIdSet.contains(periodMemberId);
            });

            // Sets the new-data start row from the original rows and the kept periods;
            // resetReportDataRowValIfDetailTemplate reads it afterward.
            planChangeReport.calNewDataStartRowIfDetailTemplate(originalReportMap.get(planChangeReport.getReportId()).getReportDataList(), allPeriodMemberIdSet);
        }
    }

    /**
     * 若表模板是明细表，新增数据从新数据起始行开始，按照维度信息依次重新编号
     */
    private void resetReportDataRowValIfDetailTemplate(PlanChangeReport planChangeReport, FundPlanSystem system) {
        // Only detail templates are renumbered.
        if (planChangeReport.getTemplate().getTemplateType() != TemplateType.DETAIL) {
            return;
        }
        boolean isPeriodTplExpand = planChangeReport.getTemplate().getColDimList().stream()
                .filter(tpl -> tpl.getDimType().isPeriodDim()).anyMatch(TemplateDim::isExpand);
        // When a period column dimension is expanded, only new rows at or after the new-data start
        // row are renumbered; otherwise every new row from row 1 is.
        int needResetDataMinRow = isPeriodTplExpand ? planChangeReport.getNewDataStartRow() : 1;
        // Indexes only change rows that have no original data id and sit at or after the minimum
        // row, so rows that already exist keep their numbers.
        QueryIndexInfo<Object, ReportData> queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(
                planChangeReport.getReportDataList(), system,
                rd -> rd instanceof ReportChangeData && rd.getRow() >= needResetDataMinRow && EmptyUtil.isEmpty(((ReportChangeData) rd).getOriginalReportDataId())
        );
        // Renumbering runs separately for each combination of page dimension values from the
        // template.
        Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = planChangeReport.getTemplate().buildPageDimAndValGroup();
        List<Long> pageDimIdList = pageDimAndValGroup.getLeft();
        List<List<Long>> pageDimValGroupList = pageDimAndValGroup.getRight();
        for (List<Long> pageDimValList : pageDimValGroupList) {
            // 获取当前页的指标、行维度的数据集合
            List<Object> pageDimValObjList = pageDimValList.stream().map(item -> (Object) item).collect(Collectors.toList());
            DimensionInfoBean pageDimInfoBean = DimensionInfoBean.of(pageDimIdList, pageDimValObjList);
            List<ReportData> pageReportDataList = queryIndexInfo.findList(pageDimInfoBean);
            if (CollectionUtils.isEmpty(pageReportDataList)) {
                continue;
            }
            // Groups the page's rows by their current row number in ascending order, then gives
            // consecutive numbers from the new-data start row. Example: start 10 and rows 12, 12,
            // 15 become 10, 10, 11.
            TreeMap<Integer, List<ReportData>> sortedMap = pageReportDataList.stream().collect(Collectors.groupingBy(ReportData::getRow, TreeMap::new, Collectors.toCollection(LinkedList::new)));
            int dataStartRow = planChangeReport.getNewDataStartRow();
            for (Map.Entry<Integer, List<ReportData>> entry : sortedMap.entrySet()) {
                List<ReportData> dataList = entry.getValue();
                for (ReportData data : dataList) {
                    data.setRow(dataStartRow);
                    data.setDirty(Boolean.TRUE);
                }
                dataStartRow++;
            }
        }
    }

    /**
     * Returns an empty map when there is no summary config or no report, which is also when
     * sumToParentOrgData does no work.
     */
    private Map<Long, Report> sumToParentOrgDataPreDeal(SumPlanParamConfig sumPlanParamConfig, List<Report> unAdjustReportList) {
        if (sumPlanParamConfig == null || EmptyUtil.isEmpty(unAdjustReportList)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        // A report list passed here must contain a main-table report, or get() fails.
        Report mainReport = unAdjustReportList.stream().filter(item -> item.getTemplate().isMainTable()).findAny().get();

        Map<Long, Report> mainReportCopyMap = Maps.newHashMapWithExpectedSize(1);
        // A copy of the main report's data is stored under its id, so the comparison later sees
        // the amounts as they were before the adjustments.
        Report copy = mainReport.copyReportData();
        mainReportCopyMap.put(copy.getId(), copy);
        return mainReportCopyMap;
    }

    /**
     * 从表公式项与汇总项是否需要计算
     */
    private FpmOperateResult<Void> adjustFormulaAndSummarySubjectReportData(List<Report> adjustingReports, List<PlanChangeReport> changeReportList, FundPlanSystem fundPlanSystem) {
        // Picks the fixed-template reports whose formula and summary subjects must be recalculated
        // after the adjustment.
        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // 需要计算的表报id
        Set<Long> needCalcReportIdSet = new HashSet<>(changeReportList.size());
        for (PlanChangeReport changeReport : changeReportList) {
            ReportTemplate template = changeReport.getTemplate();
            // Only fixed templates are considered.
            if (!template.getTemplateType().isFixed()) {
                continue;
            }

            // A report whose change rows are all auxiliary, or that has no change rows, needs no
            // recalculation.
            boolean noneExistAdjustData = changeReport.getReportDataList().stream().filter(ReportChangeData.class::isInstance)
                    .map(rd -> (ReportChangeData)rd).noneMatch(rd -> !rd.isAuxiliaryInfo());
            if (noneExistAdjustData) {
                continue;
            }
            // 当前表报相关的公式项和汇总项
            Set<Long> formulaAndSummarySubjectIdSet = template.getAccountSettings().stream()
                    .filter(item -> item.getInputType() == ReportInputType.FORMULA || item.getInputType() == ReportInputType.SUMMARY)
                    .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());
            // Templates without formula or summary subjects have nothing to recalculate.
            if (EmptyUtil.isEmpty(formulaAndSummarySubjectIdSet)) {
                continue;
            }
            // 该分页中是否有公式项和汇总项的数据
            boolean existFormulaAndSummaryChangeReportData = changeReport.getReportDataList().stream()
                    .filter(ReportChangeData.class::isInstance).map(rd -> (ReportChangeData) rd)
                    .filter(rd -> !rd.isAuxiliaryInfo()).map(rd -> rd.getDimValByDimensionId(subjectDim.getId()))
                    .anyMatch(formulaAndSummarySubjectIdSet::contains);
            // Recalculation runs only when none of the changed subjects is a formula or summary
            // subject. When such rows were changed directly, their values are kept instead of
            // being recomputed.
            if (!existFormulaAndSummaryChangeReportData) {
                needCalcReportIdSet.add(changeReport.getReportId());
            }
        }

        if (needCalcReportIdSet.isEmpty()) {
            return FpmOperateResult.success();
        }

        // 先计算子表再计算父表
        List<Report> subReportList = adjustingReports.stream().filter(item -> !item.getTemplate().isMainTable()).collect(Collectors.toList());
        // Fixed sub reports are calculated before the main report, so the main calculation sees
        // updated sub-report figures.
        for (Report subReport : subReportList) {
            if (!needCalcReportIdSet.contains(subReport.getId()) || subReport.getTemplate().getTemplateType() != TemplateType.FIXED) {
                continue;
            }
            FpmOperateResult<Void> calcHandle = formulaCalcHandle(subReport, fundPlanSystem);
            if (!calcHandle.isSuccess()) {
                return FpmOperateResult.error(calcHandle.getMessageList());
            }
        }
        // The adjusting list must contain a main-table report, even when only sub reports need
        // recalculation.
        Report mainReport = adjustingReports.stream().filter(item -> item.getTemplate().isMainTable()).findAny().get();
        if (needCalcReportIdSet.contains(mainReport.getId())) {
            FpmOperateResult<Void> mainCalcHandleResult = formulaCalcHandle(mainReport, fundPlanSystem);
            if (!mainCalcHandleResult.isSuccess()) {
                return FpmOperateResult.error(mainCalcHandleResult.getMessageList());
            }
        }
        return FpmOperateResult.success();
    }

    private int calTemplateSequenceIfNeed(ReportTemplate reportTemplate, TemplateDim templateDimOfAmt) {
        // When subject flow is enabled and the subject column sits at or before the amount column,
        // the amount column moves right by one. Example: subject at 2 and amount at 3 give 4;
        // subject at 4 and amount at 3 give 3.
        int amtCol = templateDimOfAmt.getSequence();
        if (TemplateInfoHelper.hasEnableSubjectFlow(reportTemplate)) {
            TemplateDim subjectTplDim = reportTemplate.getColDimList().stream().filter(tplDim -> tplDim.getDimType().isSubjectDim()).findAny().get();
            int subjectCol = subjectTplDim.getSequence();
            return subjectCol <= amtCol ? amtCol + 1 : amtCol;
        }
        return amtCol;
    }

    private void rebuildAdjustedReportData(List<Report> reportList, FundPlanSystem fundPlanSystem) {
        // The main report is found before the sort; sorting only reorders the same objects.
        Optional<Report> mainReportOpt = reportList.stream().filter(report -> report.getTemplate().isMainTable()).findAny();
        // false sorts before true, so sub reports are rebuilt before the main report.
        reportList.sort(Comparator.comparing(report -> report.getTemplate().isMainTable()));
        for (Report report : reportList) {
            // Each report is rebuilt, all its rows are marked effective, and the report is set to
            // CHANGED, which the batch update later saves.
            this.reportService.reBuildReportData(report, fundPlanSystem, true);
            report.getReportDataList().stream().filter(rd -> !rd.isEffectFlag()).forEach(rd -> rd.setEffectFlag(true));
            report.setChangeStatus(ReportPlanChangeStatus.CHANGED);
            // Only fixed sub reports, when a main report exists, can feed amounts back into the
            // main report.
            if (mainReportOpt.isPresent()
                    && !report.getTemplate().isMainTable()
                    && report.getTemplate().getTemplateType().isFixed()) {
                Report mainReport = mainReportOpt.get();
                ReportTemplate parentTemplate = mainReport.getTemplate();
                ReportTemplate subTemplate = report.getTemplate();
                Map<Long, Set<Long>> childReportUnderAllSubjectOfMainReport =
                        TemplateInfoHelper.getChildReportUnderAllSubjectOfMainReport(parentTemplate, subTemplate);
                // Skipped unless some main subject maps to more than one sub-report subject.
                if (childReportUnderAllSubjectOfMainReport.isEmpty() || childReportUnderAllSubjectOfMainReport.values().stream().noneMatch(subjectIds -> subjectIds.size() > 1)) {
                    continue;
                }
                // Every sub-report subject from that mapping is collected. The main-report rows
                // for those subjects are set to zero and then refilled by summing the sub report's
                // plan-amount metrics, so old values are not added twice.
                Set<Long> detailInputSubjectIdSet = childReportUnderAllSubjectOfMainReport.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
                Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
                mainReport.getReportDataList().stream()
                        .filter(rd -> !rd.isAuxiliaryInfo())
                        .filter(rd -> {
                            Object subjectId = rd.getDimValByDimensionId(subjectDim.getId());
                            return detailInputSubjectIdSet.contains(subjectId);
                        })
                        .forEach(rd -> {
                            rd.setPlanAmt(BigDecimal.ZERO);
                            rd.setDirty(Boolean.TRUE);
                        });
                Dimension metricDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.METRIC);
                List<MetricMember> planAmtMetricList = metricDim.getAllDimMemberList().stream()
                        .map(item -> (MetricMember) item)
                        .filter(item -> item.getTemplateMetricType() == TemplateMetricType.PLANAMT)
                        .collect(Collectors.toList());
                // Sums the sub report into the main report for the PLANAMT metric members only.
                this.reportService.sumToParent(mainReport, report, fundPlanSystem, planAmtMetricList);
            }
        }
    }


}

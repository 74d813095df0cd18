/*
 * Attaches spreadsheet formulas and computed values to the cells of each calculation model in a
 * report: subtotals and totals, cells of summary and formula subjects, and period-start cells that
 * take their value from the previous period end. For every model, execute runs processFormula,
 * which indexes the plain data cells by their main-dimension members through build and then runs
 * the summary, period start and end, subject formula and analyse-metric steps in a fixed order.
 * Later steps overwrite what earlier ones set on the same cell. Several steps edit the member list
 * of a cell's DimensionInfoBean to look up related cells.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportValueFormulaTypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.spread.utils.ExcelUtils;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.ss.util.CellReference;

/**
 * 处理模板中的公式和小计或合计
 *
 */
public class FormulaProcessV3Action implements IReportDataProcessAction {

    private static final Log logger = LogFactory.getLog(FormulaProcessV3Action.class);

    /**
     * Data source being processed; its template decides which steps run, and only the Report and
     * PlanChangeReport subtypes, checked with instanceof below, unlock the plan-specific paths.
     */
    protected ReportDataSource report;
    protected FundPlanSystem system;
    /**
     * Id of the main currency dimension, used to read each cell's currency member when exchange
     * rates are looked up.
     */
    protected Long currencyDimensionId;
    /**
     * Id of the main period dimension, used to find period column headers when summary cells of
     * period subjects are blanked.
     */
    protected Long periodDimensionId;
    // 期初和期末科目，key为期初或期末的科目id，value为对应的科目成员
    protected Map<Long, AccountMember> periodStartEndMap;
    /**
     * Members for the executed-amount and plan-amount metric types; the constructor throws unless
     * both exist, so later code reads them without null checks.
     */
    protected MetricMember actAmtMetricMember;
    protected MetricMember planAmtMetricMember;
    /**
     * Main metric dimension; its id locates the metric member inside a cell's dimension list.
     */
    protected Dimension metricDim;
    protected Dimension subjectDim;
    /**
     * Ids of the system's non-null main dimensions; for detail templates filterNullIfNeed keeps
     * only these, plus dimensions outside the system. build uses its own local set instead.
     */
    private Set<Long> mainDimensionIds;
    /**
     * Metric members keyed by template metric type code; when two members share a code, the first
     * one met is kept.
     */
    protected Map<String, MetricMember> templateMetricType2MetricMemberMap;

    /**
     * Ids of every dimension of the system, main or not, so filterNullIfNeed can tell system
     * dimensions from any others in a dimension list.
     */
    private Set<Long> allDimIdSet;

    /**
     * Caches ids and members from the plan system. The currency, period and subject main
     * dimensions are dereferenced without a check, and a missing metric dimension or a missing
     * plan-amount or executed-amount member throws KDBizException.
     */
    public FormulaProcessV3Action(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
        this.currencyDimensionId = system.getMainDimensionByDimType(DimensionType.CURRENCY).getId();
        this.periodDimensionId = system.getMainDimensionByDimType(DimensionType.PERIOD).getId();
        this.subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        // Every subject member is cast to AccountMember; those with a period direction, the period
        // start and end subjects, are kept by id, and a repeated id would make Collectors.toMap
        // throw.
        this.periodStartEndMap = memberList.stream().map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()))
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        allDimIdSet = system.getDimList()
                .stream().map(Dimension::getId).collect(Collectors.toSet());
        mainDimensionIds = system.getMainDimList().stream().filter(Objects::nonNull).map(Dimension::getId).collect(Collectors.toSet());

        metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        if (EmptyUtil.isEmpty(metricDim)){
            throw new KDBizException(ResManager.loadKDString(
                            "度量值维度不存在不存在，请检查体系【%s】度量值维度是否已经初始化",
                            "FormulaProcessV3Action_0", "tmc-fpm-business",
                            system.getName()));
        }

        templateMetricType2MetricMemberMap = this.metricDim.getAllDimMemberList()
                .stream().filter(MetricMember.class::isInstance)
                .map(MetricMember.class::cast)
                .collect(Collectors.toMap(key -> key.getTemplateMetricType().getCode(),
                        Function.identity(), (a, b) -> a));
        // If either lookup is missing the code falls through to the exception below; with both
        // present it returns early.
        this.actAmtMetricMember = this.templateMetricType2MetricMemberMap.get(TemplateMetricType.ACTMAT.getCode());
        this.planAmtMetricMember = this.templateMetricType2MetricMemberMap.get(TemplateMetricType.PLANAMT.getCode());
        if (!EmptyUtil.isEmpty(actAmtMetricMember) && !EmptyUtil.isEmpty(planAmtMetricMember)) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString(
                "度量值【计划额度】【已执行额度】不存在，请检查体系【%s】度量指标是否初始化",
                "FormulaProcessV3Action_1", "tmc-fpm-business",
                system.getName()));
    }

    @Override
    public void execute(ReportModel reportModel) {
        // The trace span is opened once for all calculation models and closed by
        // try-with-resources even when a model throws; each step adds a tag to it.
        try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(FormulaProcessV3Action.class.getSimpleName())) {
            List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
            for (ReportCalcModel calcModel : reportCalcModelList) {
                processFormula(calcModel, span);
            }
        }
    }

    /**
     * Runs the steps for one model in a fixed order: the index is built before any summary formula
     * is set, subtotals come before totals, and the period start and end step runs after the sums
     * so its reset overwrites their formulas. A model without cells returns at once.
     */
    private void processFormula(ReportCalcModel reportCalcModel, IFpmTraceSpan span) {
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        if (EmptyUtil.isEmpty(dataValList)) { // 防止模板为空
            return;
        }
        span.addTag("process FormulaProcessV3Action start");
        //所有非参考、非汇总的数据单元格
        List<CalcValColRowInfo> calcValColRowInfoList = dataValList.stream()
                .filter(ReportCalcVal::isDataCell)
                .filter(reportCalcVal -> !reportCalcVal.isReferenceCell())
                .filter(reportCalcVal -> !reportCalcVal.isSummary())
                .map(CalcValColRowInfo::new).collect(Collectors.toList());


        // The index holds only non-reference, non-summary data cells, so every summary formula
        // built from it refers to plain cells and never to another summary.
        span.addTag("build index");
        //查询非汇总单元格index
        CalcValColQueryIndex queryIndex = build(calcValColRowInfoList, reportCalcModel);

        // Reference-period summaries are handled first, against their own index of reference
        // cells, so they never sum ordinary cells.
        span.addTag("processSummaryForReference");
        // 处理参考期间小计和合计
        processSummaryForReference(reportCalcModel, dataValList);
        //查询所有汇总单元格
        List<ReportCalcVal> summaryDataList = dataValList.stream()
                .filter(ReportCalcVal::isDataCell)
                .filter(reportCalcVal -> !reportCalcVal.isReferenceCell())
                .filter(ReportCalcVal::isSummary)
                .collect(Collectors.toList());

        // Subtotal pass: selects summary cells that are not totals; the null column filter lets
        // every summary column header count as a summary column.
        span.addTag("process littleSum");
        processSummary(reportCalcModel, summaryDataList, queryIndex, reportCalcVal->!reportCalcVal.isTotalSummary(), null);
        span.addTag("process TotalSum");
        // Total pass: isTotalSummary picks the total cells and isTotalSummaryOfLittleSummary
        // narrows which summary column headers count; the non-null filter also makes
        // getPeriodSummaryOnOneLevelFilter accept every found cell.
        processSummary(reportCalcModel, summaryDataList, queryIndex, ReportCalcVal::isTotalSummary, ReportCalcVal::isTotalSummaryOfLittleSummary);
        span.addTag("process processPeriodStartEnd");
        // Runs after both sum passes, because it blanks summary cells of period start and end
        // subjects that those passes just gave formulas.
        processPeriodStartEndIfNeed(reportCalcModel, summaryDataList, queryIndex);
        span.addTag("process SummaryAndFormula");
        // 处理小计和公式
        processSummaryAndFormulaIfNeed(reportCalcModel, queryIndex);
        // For fixed templates, subtotal cells of analyse metrics get a computed value and lose
        // their formula, so this call must stay after processSummary.
        calTotalRowMetricVal(reportCalcModel, summaryDataList, reportCalcVal->!reportCalcVal.isTotalSummary(),queryIndex);
        span.addTag("process end");
    }

    /**
     * Applies the subtotal and analyse-metric steps of processFormula to reference cells only:
     * summaries come from reference summary cells and their operands from reference non-summary
     * cells. Totals are not processed here.
     */
    private void processSummaryForReference(ReportCalcModel reportCalcModel, List<ReportCalcVal> dataValList) {
        if(EmptyUtil.isEmpty(dataValList)) {
            logger.info("不存在小计或合计的cell");
            return;
        }

        List<ReportCalcVal> summaryDataList = dataValList.stream()
                .filter(ReportCalcVal::isDataCell)
                .filter(ReportCalcVal::isReferenceCell)
                .filter(ReportCalcVal::isSummary)
                .collect(Collectors.toList());
        if(EmptyUtil.isEmpty(summaryDataList)) {
            logger.info("不存在非参考期间的小计或合计的cell");
            return;
        }
        //和非汇总单元格一致就放到query map里方便获取数据
        List<CalcValColRowInfo> calcValColRowInfoList = dataValList.stream()
                .filter(ReportCalcVal::isReferenceCell)
                .filter(ReportCalcVal::isDataCell)
                .filter(reportCalcVal -> !reportCalcVal.isSummary())
                .map(CalcValColRowInfo::new)
                .collect(Collectors.toList());
        // An empty operand list still yields an index; processSummary then skips each summary
        // whose lookup finds nothing.
        CalcValColQueryIndex queryIndex = build(calcValColRowInfoList, reportCalcModel);

        processSummary(reportCalcModel, summaryDataList, queryIndex, reportCalcVal->!reportCalcVal.isTotalSummary(),null);
        calTotalRowMetricVal(reportCalcModel, summaryDataList, reportCalcVal->!reportCalcVal.isTotalSummary(),queryIndex);

    }

    /**
     * 处理期初期末的逻辑
     */
    private void processPeriodStartEndIfNeed(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, CalcValColQueryIndex queryIndex) {

        // Collects subject ids from the template's account settings that are period start or end
        // subjects; a start subject counts only when its input type is manual.
        Set<Long> periodStartEndSubjectIds = getPeriodStartEndSubjectIds();
        // 只要不是期初或期末科目，都不需要后续处理
        if (EmptyUtil.isEmpty(periodStartEndSubjectIds)){
            logger.info("不存在期初期末科目");
            return;
        }
        // 获取期初科目和期末科目
        Map<PeriodDirection, Map<Long, AccountMember>> periodDirectionMapMap = periodStartEndSubjectIds
                .stream()
                .map(periodStartEndMap::get)
                .collect(Collectors.groupingBy(AccountMember::getPeriodDirection,
                        Collectors.mapping(Function.identity(), Collectors.toMap(DimMember::getId, Function.identity()))));
        // Every id came from periodStartEndMap, so the lookup above never yields null; grouping by
        // direction gives separate maps of start and end subjects.
        Map<Long, AccountMember> periodEndMap = periodDirectionMapMap.getOrDefault(PeriodDirection.ENDING, Collections.emptyMap());
        if(CollectionUtils.isEmpty(periodEndMap)) {
            logger.info("不存在期末科目");
            // With no end subject there is nothing to copy, so only the summary cells of the
            // collected subjects are blanked.
            Map<Long, AccountMember> periodSubjects = periodStartEndMap
                    .values().stream()
                    .filter(item -> periodStartEndSubjectIds.contains(item.getId()))
                    .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
            resetSummaryCellForPeriodStart(reportCalcModel, summaryDataList, periodSubjects, queryIndex);
            return;
        }
        Map<Long, AccountMember> periodStartMap = periodDirectionMapMap.getOrDefault(PeriodDirection.BEGINNING, Collections.emptyMap());
        Set<Long> needSetPeriodEndIdSet = new HashSet<>(periodStartMap.size());
        // An end subject qualifies only when it has an associated account and that account is one
        // of the collected start subjects. Example: end 201 linked to start 101 qualifies only if
        // 101 is a manual-input start subject in the template.
        for (AccountMember accountMember : periodEndMap.values()) {
            AccountMember associateAccount = accountMember.getAssociateAccount();
            if(EmptyUtil.isEmpty(associateAccount)) {
                logger.info("期末科目：{}，没有关联的期初科目", accountMember.getName());
                continue;
            }
            Long periodStartSubjectId = associateAccount.getId();
            if(!periodStartMap.containsKey(periodStartSubjectId)) {
                logger.info("期末科目：{}没有对应的期初科目", accountMember.getName());
                continue;
            }
            needSetPeriodEndIdSet.add(accountMember.getId());
        }
        // No end subject had a usable start subject, so again only the summary cells are blanked.
        if(EmptyUtil.isEmpty(needSetPeriodEndIdSet)) {
            logger.info("不存在期初科目。。。");
            Map<Long, AccountMember> periodSubjects = periodStartEndMap
                    .values().stream()
                    .filter(item -> periodStartEndSubjectIds.contains(item.getId()))
                    .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
            resetSummaryCellForPeriodStart(reportCalcModel, summaryDataList, periodSubjects, queryIndex);
            return;
        }
        // 再次过滤下期末和期初的id，防止上一次使用科目维度中的associatedId为空报错
        Map<Long, AccountMember> periodEndFinalMap = needSetPeriodEndIdSet.stream()
                .map(periodEndMap::get)
                .filter(Objects::nonNull)
                .filter(accountMember -> Objects.nonNull(accountMember.getAssociateAccount()))
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));

        // Passes only the qualifying end subjects, each with a non-null associated start subject.
        handleBeginEndDataCell(reportCalcModel, summaryDataList, queryIndex, periodEndFinalMap);
    }

    /**
     * Walks the template's account settings, children included, through
     * fillPeriodStartEndSubjectIds; being protected, a subclass can supply another set.
     */
    protected Set<Long> getPeriodStartEndSubjectIds() {
        // 看下是否有期初和期末科目
        List<TemplateAccountSetting> accountSettings = this.report.getTemplate().getAccountSettings();
        Set<Long> periodStartEndSubjectIds = new HashSet<>(16);
        fillPeriodStartEndSubjectIds(accountSettings, periodStartEndSubjectIds);
        return periodStartEndSubjectIds;
    }

    /**
     * Works only for Report data sources. Outside a planning report in SAVE status it just blanks
     * summary cells, once for reference summaries when the reference-period checks pass and once
     * for ordinary ones. Otherwise it links start cells to end cells before blanking.
     */
    protected void handleBeginEndDataCell(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, CalcValColQueryIndex queryIndex, Map<Long, AccountMember> periodEndMap) {
        if (!(this.report instanceof Report)) {
            return;
        }
        if(onlyNeedResetSummaryCell()) {
            List<ReportCalcVal> referenceSummaryDataList = reportCalcModel
                    .getDataValList()
                    .stream()
                    .filter(ReportCalcVal::isDataCell)
                    .filter(ReportCalcVal::isReferenceCell)
                    .filter(ReportCalcVal::isSummary)
                    .collect(Collectors.toList());
            processSetProcessPeriodStartEndForReferencePeriodIfNeed(reportCalcModel, referenceQueryIndex->
                    resetSummaryCellForPeriodStart(reportCalcModel, referenceSummaryDataList, periodEndMap, referenceQueryIndex));
            resetSummaryCellForPeriodStart(reportCalcModel, summaryDataList, periodEndMap, queryIndex);
            return;
        }
        // Maps each row covered by an end subject header to that header, row spans included.
        Map<Integer, ReportCalcVal> subjectDimRowMap = getAllPeriodEndSubjectRowDimInfo(reportCalcModel, periodEndMap);
        Map<Long, AccountMember> refSubjectMap = new HashMap<>(periodEndMap);
        // refSubjectMap keeps only the end subjects also returned by
        // DimensionInfoHelper.listBeginEndSubjectIds, and only those are linked on the reference
        // period.
        Set<Long> beginEndSubjectIds = DimensionInfoHelper.listBeginEndSubjectIds(system, true);
        for (Map.Entry<Long, AccountMember> memberEntry : periodEndMap.entrySet()) {
            if (!beginEndSubjectIds.contains(memberEntry.getKey())) {
                refSubjectMap.remove(memberEntry.getKey());
            }
        }
        // The reference-period pass runs only when the report's init flag is false; the
        // current-period pass below always runs.
        if (!((Report) this.report).getInitFlag()) {
            processSetProcessPeriodStartEndForReferencePeriodIfNeed(reportCalcModel,
                    referenceIndex -> doProcessSetPeriodStartByPeriodEndValue(reportCalcModel, referenceIndex, refSubjectMap, subjectDimRowMap));
        }
        // The current-period pass uses every qualifying end subject and the ordinary index; the
        // summary reset runs last.
        doProcessSetPeriodStartByPeriodEndValue(reportCalcModel, queryIndex, periodEndMap, subjectDimRowMap);
        resetSummaryCellForPeriodStart(reportCalcModel, summaryDataList, periodEndMap, queryIndex);
    }

    /**
     * Returns false only when all three hold: planning template, Report data source and SAVE
     * process status. Example: a planning Report in any other status only gets its summary cells
     * blanked.
     */
    protected boolean onlyNeedResetSummaryCell() {
        if(this.report.getTemplate().getTemplateUse() != TemplateUseType.PLANING){
            return true;
        }
        if(!Report.class.isInstance(this.report)) {
            return true;
        }
        Report currentReport = (Report)this.report;
        if(currentReport.getProcessStatus() != ReportProcessStatus.SAVE){
            return true;
        }
        return false;
    }

    /**
     * 重置期初的汇总单元格，变为灰色
     */
    protected void resetSummaryCellForPeriodStart(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, Map<Long, AccountMember> periodEndMap, CalcValColQueryIndex queryIndex) {
        // Builds the set of subjects whose rows are blanked: the associated account of each given
        // subject plus the given subjects themselves; putAll lets the given entry win on a shared
        // id.
        Map<Long, AccountMember> periodStartMap = periodEndMap.values().stream()
                .map(AccountMember::getAssociateAccount)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        periodStartMap.putAll(periodEndMap.values().stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a)));
        Map<Integer, ReportCalcVal> subjectPeriodStartDimRowMap = getAllPeriodEndSubjectRowDimInfo(reportCalcModel, periodStartMap);
        // Adds the rows of every other subject that has a period direction, so the row map ends up
        // covering all period start and end subject rows in the model.
        getAllBeginEndTermWithSummary(subjectPeriodStartDimRowMap, reportCalcModel, periodStartMap);
        // The reset consumer comes from a protected method, so a subclass can change how a cell is
        // blanked.
        Consumer<ReportCalcVal> resetFunction = getResetConsumer(reportCalcModel, queryIndex);
        Set<Integer> colLittleSumIndex = new HashSet<>(128);
        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
        // periodAllIndex collects the columns under period headers that are summaries; the return
        // inside the lambda skips a non-summary header entirely.
        Set<Integer> periodAllIndex = new HashSet<>(colDimValList.size());
        colDimValList.stream()
                .filter(rc->Objects.equals(rc.getDimensionId(), this.periodDimensionId))
                .forEach(rc-> {
                    int col = rc.getCol();
                    for (int i = col; i < col+rc.getColSpan(); i++) {
                        if(!rc.isSummary()) {
                            return;
                        }
                        periodAllIndex.add(i);
                    }
                });
        // colLittleSumIndex collects every column under total headers that are totals of
        // subtotals.
        colDimValList.stream().filter(ReportCalcVal::isSummary).filter(ReportCalcVal::isTotalSummary)
                .filter(ReportCalcVal::isTotalSummaryOfLittleSummary)
                .forEach(reportCalcVal -> {
                    int col = reportCalcVal.getCol();
                    for (int i = col; i < col+reportCalcVal.getColSpan(); i++) {
                        colLittleSumIndex.add(i);
                    }
                });

        // Only summary cells on the collected rows that pass the filter are reset; the rest keep
        // the formulas set by processSummary.
        Predicate<ReportCalcVal> summaryFilter = getSummaryFilter(colLittleSumIndex, periodAllIndex);
        summaryDataList.stream()
                .filter(reportCalcVal -> subjectPeriodStartDimRowMap.containsKey(reportCalcVal.getRow()))
                .filter(summaryFilter::test)
                .forEach(resetFunction::accept);
    }

    /**
     * Adds to the given row map the rows of every subject header whose subject has a period
     * direction and is not a key of the given map; a span adds one entry per covered row, and a
     * later header overwrites an earlier one on the same row.
     */
    private void getAllBeginEndTermWithSummary(Map<Integer, ReportCalcVal> subjectPeriodStartDimRowMap, ReportCalcModel reportCalcModel, Map<Long, AccountMember> periodEndMap) {
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        Set<Long> accountMemberList = memberList.stream().map(AccountMember.class::cast)
                .filter(acc -> !periodEndMap.containsKey(acc.getId()))
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()))
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        Consumer<ReportCalcVal> subjectFillRowMapConsumer = reportCalcVal -> {
            int row = reportCalcVal.getRow();
            for (int i = row; i < row + reportCalcVal.getRowSpan(); i++) {
                subjectPeriodStartDimRowMap.put(i, reportCalcVal);
            }
        };
        reportCalcModel.getRowDimValList()
                .stream().filter(reportCalcVal -> Objects.equals(reportCalcVal.getDimensionId(), subjectDim.getId()))
                .filter(reportCalcVal -> accountMemberList.contains(reportCalcVal.getValue()))
                .forEach(subjectFillRowMapConsumer);
    }

    /**
     * Blanks a cell: no value, display text "--", cell type TEXT and no formula.
     */
    protected Consumer<ReportCalcVal> getResetConsumer(ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex) {

        Consumer<ReportCalcVal> resetFunction = reportCalcVal -> {
            reportCalcVal.setValue(null);
            reportCalcVal.setDisplayVal("--");
            reportCalcVal.getValueType().setReportCellType(ReportCellType.TEXT);
            reportCalcVal.setFormula(null);
        };
        return resetFunction;
    }

    /**
     * Decides which summary cells on period rows are blanked. Example: a total cell is accepted
     * when the first period column dimension has level 1, a subtotal cell is always accepted, a
     * total cell under a total-of-subtotals column is accepted, and any other cell is rejected.
     */
    protected Predicate<ReportCalcVal> getSummaryFilter(Set<Integer> colLittleSumIndex, Set<Integer> periodAllIndex) {
        int periodDimLevel = getPeriodDimLevel();
        Predicate<ReportCalcVal> summaryFilter = reportCalcVal -> {
            if (reportCalcVal.isTotalSummary() && periodDimLevel == 1) {
                return true;
            }
            if (colLittleSumIndex.contains(reportCalcVal.getCol())) {
                return true;
            }
            if (!reportCalcVal.isTotalSummary() && reportCalcVal.isSummary()) {
                return true;
            }

           if(!periodAllIndex.contains(reportCalcVal.getCol())) {
                return false;
            }

            return false;
        };
        return summaryFilter;
    }

    /**
     * Level of the first period dimension among the template's column dimensions, or -1 when there
     * is none; -1 never equals 1, so the level rule in getSummaryFilter then accepts no total.
     */
    protected int getPeriodDimLevel() {
        ReportTemplate template = this.report.getTemplate();
        Optional<TemplateDim> first = template
                .getColDimList().stream()
                .filter(td -> td.getDimType() == DimensionType.PERIOD)
                .findFirst();
        if (!first.isPresent()) {
            return -1;
        }
        TemplateDim periodDim = first.get();
        int level = periodDim.getLevel();
        return level;

    }

    /**
     * Builds an index over all data cells and hands it to the callback only when every check
     * passes: Report source, a reference period member, report and reference period types with the
     * same report period id, a matching template report type, and an ACTMAT metric among its
     * reference metrics. Any failed check skips the callback silently.
     */
    protected void processSetProcessPeriodStartEndForReferencePeriodIfNeed(ReportCalcModel reportCalcModel, Consumer<CalcValColQueryIndex> callBack) {
        Report currentReport;
        if (!(this.report instanceof Report)) {
            return;
        }
        currentReport = (Report) this.report;
        PeriodMember referencePeriodMember = currentReport.getReferencePeriodMember();
        if (EmptyUtil.isEmpty(referencePeriodMember)) {
            return;
        }
        // 查询对应的版本中是否存在【已执行额度】
        ReportPeriodType reportPeriodType = currentReport.getReportPeriodType();
        ReportPeriodType referencePeriodType = currentReport.getReferencePeriodType();
        if (EmptyUtil.isEmpty(reportPeriodType) || EmptyUtil.isEmpty(referencePeriodType)) {
            return;
        }
        if(!Objects.equals(referencePeriodType.getReportPeriodId(), reportPeriodType.getReportPeriodId())) {
            return;
        }
        ReportTemplate template = this.report.getTemplate();
        Optional<TemplateReportType> first = template.getReportTypeList()
                .stream()
                .filter(templateReportType1 -> Objects.equals(templateReportType1.getReportTypeId(), reportPeriodType.getReportPeriodId()))
                .findFirst();
        if(!first.isPresent()) {
            return;
        }
        TemplateReportType templateReportType = first.get();

        List<MetricMember> referencePosList = templateReportType.getReferencePosList();
        if (EmptyUtil.isEmpty(referencePosList)) {
            //TODO 需要提示加参考指标
            return;
        }
        Optional<MetricMember> actPosOptional = referencePosList.stream().filter(metricMember -> metricMember.getTemplateMetricType() == TemplateMetricType.ACTMAT).findFirst();
        if (!actPosOptional.isPresent()) {
            // TODO 需要提示加【已执行额度】指标
            return;
        }
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        if (EmptyUtil.isEmpty(dataValList)) {
            return;
        }

        // Unlike the index in processFormula, this one includes reference and summary cells, so
        // the callback can find cells of both the reference and current periods.
        List<CalcValColRowInfo> referenceDataCellList = dataValList.stream()
                .filter(ReportCalcVal::isDataCell)
                .map(CalcValColRowInfo::new).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(referenceDataCellList)) {
            return;
        }
        CalcValColQueryIndex queryIndex = build(referenceDataCellList, reportCalcModel);
        callBack.accept(queryIndex);
    }

    /**
     * For each end-subject cell, finds the start-subject cell of the next period and either copies
     * the value into it (reference sources) or gives it a formula pointing at the end cell (other
     * sources). In a multi-end group, ends other than the chosen one get their subject's own
     * formula instead.
     */
    protected void doProcessSetPeriodStartByPeriodEndValue(ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex, Map<Long, AccountMember> periodEndMap, Map<Integer, ReportCalcVal> subjectDimRowMap) {
        ReportDataIndexQueryMap<String> indexQueryMap = queryIndex.getIndexQueryMap();
        Map<String, ReportCalcVal> dataMap = queryIndex.getDataMap();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Built once per call, so the period ordering is computed only once for all cells.
        BiFunction<Long,Long,Long> periodMemberFunction = getNextPeriodMemberFunction(periodEndMap.keySet());
        // Prefers reference non-summary data cells as sources; when the index holds none, every
        // indexed cell is tried.
        Collection<ReportCalcVal> reportCalcValList = dataMap.values().stream()
                .filter(ReportCalcVal::isReferenceCell)
                .filter(ReportCalcVal::isDataCell)
                .filter(rc->!rc.isSummary())
                .collect(Collectors.toList());
        if(EmptyUtil.isEmpty(reportCalcValList)) {
            reportCalcValList = dataMap.values();
        }
        ReportTemplate template = report.getTemplate();
        // Both maps come from the top-level account settings with FORMULA input: the first keeps
        // the setting, the second its formula text with null turned into an empty string.
        Map<Long, TemplateAccountSetting> formulaSubjectMap = template
                .getAccountSettings().stream()
                .filter(Objects::nonNull)
                .filter(item -> ReportInputType.FORMULA == item.getInputType())
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity(), (a, b) -> a));
        Map<Long, String> accountFormulaMap = template.getAccountSettings().stream().filter(item -> item.getInputType() == ReportInputType.FORMULA)
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, item -> Objects.toString(item.getFormula(), ""), (a, b) -> a));
        // Accounts with a period direction, an associated account and a formula setting, ordered
        // by sort code and grouped by the id of their associated account; a group with more than
        // one member is a one-to-many link.
        Map<Long,List<AccountMember>> beginMultiMapEnd = this.subjectDim.getAllDimMemberList(AccountMember.class).stream()
                .filter(i -> Objects.nonNull(i.getPeriodDirection()) && Objects.nonNull(i.getAssociateAccount()))
                .filter(i -> accountFormulaMap.containsKey(i.getId())).sorted(Comparator.comparing(DimMember::getSortCode))
                .collect(Collectors.groupingBy(i -> i.getAssociateAccount().getId()));
        //营改增处理,期初期末关联一对多,存在多个期末,但是仅有一个期初被公式引用	例如：应交税费-进项税额=应交税费-期末留抵（进项税额-销项税额-专用发票认证转出）
        Map<Long, Long> multiEndFindOneFormulaMap = multiEndFindOneFormula(accountFormulaMap, beginMultiMapEnd);
        // Rows without an end subject header, or whose header value is not a Long, are skipped.
        for (ReportCalcVal reportCalcVal : reportCalcValList) {
            int row = reportCalcVal.getRow();
            if(!subjectDimRowMap.containsKey(row)) {
                continue;
            }
            ReportCalcVal subjectDimCalVal = subjectDimRowMap.get(row);
            Object subjectPeriodEndId = subjectDimCalVal.getValue();
            if(!(subjectPeriodEndId instanceof Long)) {
                continue;
            }
                // The row subject is looked up as an end subject; its associated account is the
                // start subject to fill.
                Long beginId = (Long)subjectPeriodEndId;
                AccountMember endMember = periodEndMap.get(beginId);
                if (EmptyUtil.isEmpty(endMember)) {
                    continue;
                }
                AccountMember accountMemberPeriodStart = endMember.getAssociateAccount();
                if(EmptyUtil.isEmpty(accountMemberPeriodStart)) {
                    continue;
                }
                // In a multi-end group only one end feeds the start cell; every other end only has
                // its formula applied through processFormulaItemIfNeed and is then skipped.
                if (checkMultiEndSubject(multiEndFindOneFormulaMap, beginMultiMapEnd,
                        accountMemberPeriodStart.getId(), endMember.getId())) {
                    processFormulaItemIfNeed(subjectDimCalVal, reportCalcModel, formulaSubjectMap, dataMap, indexQueryMap, reportCalcVal);
                    continue;
                }
            // 复制期末模板上参考期的值到期初上
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), row);
            // Changes the dimension list in place: reference cells go on only for the executed
            // amount, which is switched to plan amount, while non-reference cells keep their
            // metric.
            if(filterNotActAmtMetricAndResetForReference(reportCalcVal, dimensionInfo)) {
                continue;
            }
            // Swaps the subject for the start subject, then the period for the next period, so the
            // edited list names the start cell to fill. Example: end subject 201 in one month
            // becomes start subject 101 in the month that follows it in the ordered list.
            Long originalSubjectId = updateDimensionInfoBean(dimensionInfo, subjectDimCalVal.getDimensionId(), originalId->accountMemberPeriodStart.getId());
            if(EmptyUtil.isEmpty(originalSubjectId)) {
                continue;
            }
            // 获取期初科目的下一期member
            Long originalPeriodId = updateDimensionInfoBean(dimensionInfo, periodDim.getId(), originalId-> periodMemberFunction.apply(originalSubjectId,originalId));
            if(EmptyUtil.isEmpty(originalPeriodId)) {
                continue;
            }
            // An empty lookup means the start cell is not in the index, so nothing is filled.
            String colRowInfo = indexQueryMap.find(dimensionInfo);
            if(EmptyUtil.isEmpty(colRowInfo)) {
                continue;
            }
            ReportCalcVal reportCalcValSubjectStart = dataMap.get(colRowInfo);
            // The start cell is made editable only when it is filled from a reference cell.
            setEnable(reportCalcValSubjectStart, reportCalcVal);
            if(reportCalcVal.isReferenceCell()) {
                // 参考期单元格：期初为空时直接带入期末的值
                if (EmptyUtil.isEmpty(reportCalcValSubjectStart.getValue())) {
                    reportCalcValSubjectStart.setValue(reportCalcVal.getValue());
                    reportCalcValSubjectStart.setDisplayVal(reportCalcVal.getDisplayVal());
                }
                continue;
            }
            // Other sources give the start cell a one-operand formula naming the end cell's
            // position, so the start follows the end value.
            String formula = ExcelUtils.xy2Pos(reportCalcVal.getCol(), reportCalcVal.getRow());
            reportCalcValSubjectStart.setFormula(getFormula(formula, reportCalcValSubjectStart, dataMap));


        }
    }

    /**
     * For each start id with several ends, looks for ends whose formula text contains the start
     * id; when exactly one does, maps the start id to that end. Example: start 101 with ends 201
     * "[101]-[300]" and 202 "[300]" maps 101 to 201; with zero or two matches nothing is mapped.
     */
    private Map<Long, Long> multiEndFindOneFormula(Map<Long, String> accountFormulaMap, Map<Long, List<AccountMember>> beginMultiMapEnd) {
        Map<Long, Long> endFormulaLinkMap = new HashMap<>(1);
        for (Map.Entry<Long, List<AccountMember>> entry : beginMultiMapEnd.entrySet()) {
            Long beginId = entry.getKey();
            List<AccountMember> accountMembers = entry.getValue();
            if(org.apache.commons.collections.CollectionUtils.isNotEmpty(accountMembers)
                    && accountMembers.size() > 1) {
                List<Integer> matchIndex = new ArrayList<>(accountMembers.size());
                for (int i = 0; i < accountMembers.size(); i++) {
                    AccountMember accountMember = accountMembers.get(i);
                    String formula = accountFormulaMap.get(accountMember.getId());
                    if(!EmptyUtil.isEmpty(formula) && formula.contains(beginId.toString())) {
                        matchIndex.add(i);
                    }
                }
                if(matchIndex.size() == 1) {
                    AccountMember accountMember = accountMembers.get(matchIndex.get(0));
                    if(Objects.nonNull(accountMember)) {
                        endFormulaLinkMap.put(beginId, accountMember.getId());
                    }
                }
            }
        }
        return endFormulaLinkMap;
    }

    /**
     * 检查第一对多期末会计科目,未配置公式的期初及被配置公式的期初或配置公式第一个期末的期初,采取在参考期找到值,录入上除最后一个期末之外的期末其余期末全部清空
     * @param accountFormulaMap 第一对多且一期初被多期末公式公式引用
     * @param beginMultiMapEnd 期初包含的多个期末
     */
    private boolean checkMultiEndSubject(Map<Long, Long> accountFormulaMap, Map<Long, List<AccountMember>> beginMultiMapEnd, Long beginId, Long endId) {
        // Returns true for an end that must not feed the start cell: with a mapped formula end,
        // every other end; otherwise every end but the last by sort code. Single-end groups and
        // ids with no group return false.
        List<AccountMember> accountMembers = beginMultiMapEnd.get(beginId);
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(accountMembers)
                && accountMembers.size() > 1) {
            Long onlyOneFormulaLinkBegin = accountFormulaMap.get(beginId);
            if (Objects.nonNull(onlyOneFormulaLinkBegin)) {
                return !Objects.equals(endId,onlyOneFormulaLinkBegin);
            }
            AccountMember lastOneEndMember = accountMembers.get(accountMembers.size() - 1);
            Long memId = lastOneEndMember.getId();
            return !Objects.equals(endId,memId);
        }
        return false;
    }

    /**
     * 对维度信息作出过滤比如判断维度是否是调整数，调整数需要另外处理
     */
    protected boolean filterAdjustMember(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo) {
        // Returns false here, so no cell is treated as an adjustment; a subclass can override it.
        return  false;
    }

    private void setEnable(ReportCalcVal reportCalcValSubjectStart, ReportCalcVal reportCalcVal) {
        reportCalcValSubjectStart.setEnable(reportCalcVal.isReferenceCell());
    }

    /**
     * 过滤指标组合中非【已执行额度】则不处理
     * 如果是【参考】指标组合中为【已执行额度】则改成【计划额度】;若【参考】指标组合中不是【已执行额度】则不处理
     */
    protected boolean filterNotActAmtMetricAndResetForReference(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo) {
        // Returns true to skip the cell. Example: with no metric dimension in the list the cell is
        // skipped; a non-reference cell is never skipped; a reference cell is skipped unless its
        // metric is ACTMAT, which is then replaced by PLANAMT in the member list.
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        int index = dimensionIdList.indexOf(this.metricDim.getId());
        if (index == -1) {
            return true;
        }
        if (!reportCalcVal.isReferenceCell()) {
            return false;
        }
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        Object currentMemberId = memberIdList.get(index);
        if (!Objects.equals(currentMemberId, this.actAmtMetricMember.getId())) {
            return true;
        }
        // 运行到这里说明是参考期，且当前值为【已执行额度】，则改成【计划额度】
        memberIdList.set(index, this.planAmtMetricMember.getId());
        return false;
    }

    /**
     * 获取所有期末会计科目
     */
    protected Map<Integer, ReportCalcVal> getAllPeriodEndSubjectRowDimInfo(ReportCalcModel reportCalcModel, Map<Long, AccountMember> periodEndMap) {
        Map<Integer, ReportCalcVal> subjectDimRowMap;
        subjectDimRowMap = new HashMap<>(64);
        // 获取所有的期末科目
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
        // Keys every row covered by a subject header whose value is a key of the given map; a
        // header at row 5 with span 3 adds rows 5, 6 and 7.
        rowDimValList.stream()
                .filter(reportCalcVal -> Objects.equals(reportCalcVal.getDimensionId(), subjectDim.getId()))
                .filter(reportCalcVal -> periodEndMap.containsKey((Long) reportCalcVal.getValue()))
                .forEach(reportCalcVal -> {
                    int row = reportCalcVal.getRow();
                    for (int i = row; i < row + reportCalcVal.getRowSpan(); i++) {
                        subjectDimRowMap.put(i, reportCalcVal);
                    }
                });
        return subjectDimRowMap;
    }

    /**
     * Returns a function mapping a subject id and period id to the period whose start cell
     * receives the end value; subjects outside the end set keep their period. Order: reference
     * period if it matches, then the current period members or their detail children by start
     * date, then, for rolling reports, the other period members.
     */
    private BiFunction<Long,Long,Long> getNextPeriodMemberFunction(Set<Long> periodEndSubjectIds) {
        ReportPeriodType reportPeriodType = this.report.getReportPeriodType();
        // 期间汇总的报表，参考期间替换期末到当前期，或者上一期替换当前期
        List<PeriodMember> periodMembers = this.report.getPeriodMemberList();
        // The first period member of the report is taken as the current period.
        PeriodMember currentPeriodMember = periodMembers.get(0);
        // 期间维度的下级成员和索引
        Map<Long, Integer> periodMemberIndex = new HashMap<>(periodMembers.size() * 4);
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        // 期间汇总才缓存
        Map<Long, Integer> periodMemberRollIndex = new HashMap<>(periodMembers.size());
        List<PeriodMember> rollPeriodMemberList = Collections.emptyList();
        List<PeriodMember> periodMemberList = new ArrayList<>(periodMembers);
        // For a rolling report, the other members are sorted by start date into their own list and
        // index, and only the current member stays in the main list.
        if (needCacheRollIndex()) {
            rollPeriodMemberList = periodMembers
                    .stream().filter(periodMember -> periodMember != currentPeriodMember)
                    .sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
            generateIndex(rollPeriodMemberList, periodMemberRollIndex);
            periodMemberList = Collections.singletonList(currentPeriodMember);
        }
        // With a detail period type the main list is replaced by the children of its members,
        // sorted by start date.
        if (EmptyUtil.isNoEmpty(detailPeriodType)) {
            periodMemberList = periodMemberList
                    .stream()
                    .map(DimMember::getChildren)
                    .flatMap(Collection::stream)
                    .map(PeriodMember.class::cast)
                    .sorted(Comparator.comparing(PeriodMember::getStartDate))
                    .collect(Collectors.toList());
        }
        // The reference period goes first, so its end value moves into the first period of the
        // list.
        addReferencePeriodMemberIfNeed(periodMemberList);
        generateIndex(periodMemberList, periodMemberIndex);
        // 为了给Lambda用
        List<PeriodMember> periodMemberListFinal = periodMemberList;
        List<PeriodMember> rollPeriodMemberListFinal = rollPeriodMemberList;
        // Example with list [R, W1, W2, W3] and roll list [M2, M3]: R gives W1, W2 gives W3, W3 is
        // last and gives M2 (or 0 with an empty roll list), M2 gives M3, M3 gives -1, and an
        // unknown period gives 0.
        return (originalSubjectId, originalPeriodId) -> {
            if (!periodEndSubjectIds.contains(originalSubjectId)) {
                return originalPeriodId;
            }
            if (periodMemberIndex.containsKey(originalPeriodId)) {
                Long nextPeriod = getNextPeriod(periodMemberIndex, periodMemberListFinal, originalPeriodId);
                if (Objects.equals(nextPeriod, -1L)) {
                    // 需要替换滚动
                    return EmptyUtil.isNoEmpty(rollPeriodMemberListFinal) ?
                            rollPeriodMemberListFinal.get(0).getId().longValue() : 0L;
                }
                return nextPeriod;
            }
            if (periodMemberRollIndex.containsKey(originalPeriodId)) {
                return getNextPeriod(periodMemberRollIndex, rollPeriodMemberListFinal, originalPeriodId);
            }
            return 0L;
        };
    }

    /**
     * Prepends the reference period member only for a Report whose reference member belongs to the
     * report's own period type; the list passed in must be modifiable.
     */
    private void addReferencePeriodMemberIfNeed(List<PeriodMember> periodMemberList) {
        Report currentReport;
        if(!Report.class.isInstance(this.report)) {
            return;
        }
        currentReport = (Report)this.report;
        PeriodMember referencePeriodMember = currentReport.getReferencePeriodMember();
        if(Objects.isNull(referencePeriodMember)) {
            return;
        }
        ReportPeriodType reportPeriodType = this.report.getReportPeriodType();
        if(!Objects.equals(referencePeriodMember.getPeriodTypeId(), reportPeriodType.getReportPeriodId())) {
            return;
        }
        periodMemberList.add(0, referencePeriodMember);
    }

    /**
     * Returns the id after the given one, or -1 when it is the last. Example: in a list of 4,
     * index 3 gives -1 and index 1 gives the id at index 2.
     */
    private Long getNextPeriod(Map<Long, Integer> periodMemberIndex, List<PeriodMember> periodMemberList, Long originalPeriodId) {
        Integer index = periodMemberIndex.get(originalPeriodId);
        Integer nextIndex = index + 1;
        if (nextIndex > periodMemberList.size()) {
            return 0L;
        }
        if(nextIndex == periodMemberList.size()) {
            return -1L;
        }
        return periodMemberList.get(nextIndex).getId();
    }

    /**
     * Maps each period id to its position; a repeated id keeps its last position.
     */
    private void generateIndex(List<PeriodMember> periodMemberList, Map<Long, Integer> periodMemberIndex) {
        for (int i = 0; i < periodMemberList.size(); i++) {
            PeriodMember periodMember = periodMemberList.get(i);
            periodMemberIndex.put(periodMember.getId(), i);
        }
    }

    /**
     * 是否需要缓存期间滚动下的成员。
     */
    private boolean needCacheRollIndex() {
        // True only with a detail period type, more than one period member, a Report source and no
        // roll-contains-detail flag.
        ReportPeriodType reportPeriodType = this.report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        if(EmptyUtil.isEmpty(detailPeriodType)) {
            return false;
        }
        List<PeriodMember> periodMembers = this.report.getPeriodMemberList();
        if(!EmptyUtil.isEmpty(periodMembers) && periodMembers.size() != 1) {
            if(!Report.class.isInstance(this.report)) {
                return false;
            }
            Report currentReport = (Report)this.report;
            if (currentReport.isRollContainsDetail()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 更新维度对象。如果维度对象里没有该维度则返回0，如果有则将该成员更新到集合中，返回原始成员ID
     */
    private Long updateDimensionInfoBean(DimensionInfoBean dimensionInfo, Long dimensionId, Function<Long, Long> callBack) {
        // Replaces the member at the dimension's position with the callback result in place and
        // returns the original member, or 0 when the dimension is absent.
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        int index = dimensionIdList.indexOf(dimensionId);
        if(index == -1) {
            return 0L;
        }
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        Long originalMemberId = (Long)memberIdList.get(index);
        memberIdList.set(index, callBack.apply(originalMemberId));
        return originalMemberId;
    }

    /**
     * Recurses into child settings. A start subject whose input type is not manual is skipped
     * together with its children, because continue also bypasses the recursive call.
     */
    private void fillPeriodStartEndSubjectIds(List<TemplateAccountSetting> accountSettings, Set<Long> periodStartEndSubjectIds) {
        if (EmptyUtil.isEmpty(accountSettings)) {
            return;
        }
        for (TemplateAccountSetting accountSetting : accountSettings) {
            Long accountMemId = accountSetting.getAccountMemId();
            if (periodStartEndMap.containsKey(accountMemId)) {
                AccountMember accountMember = periodStartEndMap.get(accountMemId);
                if(accountMember.getPeriodDirection() == PeriodDirection.BEGINNING) {
                    if (accountSetting.getInputType() != ReportInputType.MANUAL_INPUT) {
                        continue;
                    }
                }
                periodStartEndSubjectIds.add(accountMemId);
            }
            fillPeriodStartEndSubjectIds(accountSetting.getChildren(), periodStartEndSubjectIds);
        }
    }


    /**
     * Runs only for non-detail planning templates in an editable state, as decided by
     * needDisposeFormulaAndSummary.
     */
    protected void processSummaryAndFormulaIfNeed(ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex) {

        if (!needDisposeFormulaAndSummary()) {
            return;
        }
        Map<Integer, ReportCalcVal> subjectRowMap = getSubjectRowInfo(reportCalcModel);
        doProcessSummaryAndFormula(subjectRowMap, reportCalcModel, queryIndex);
    }

    /**
     * 获取所有会计科目的信息，其中key是行，value是行维度信息
     */

    protected Map<Integer, ReportCalcVal> getSubjectRowInfo(ReportCalcModel reportCalcModel) {
        // Maps every row covered by a subject row header, spans included, to that header; a later
        // header overwrites an earlier one on a shared row.
        List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
        Dimension subjectDimension = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // 所有的科目行信息
        Map<Integer, ReportCalcVal> subjectRowMap = new HashMap<>(128);
        rowDimValList.stream().filter(reportCalcVal -> Objects.equals(reportCalcVal.getDimensionId(), subjectDimension.getId()))
                .forEach(reportCalcVal -> {
            int row = reportCalcVal.getRow();
            for (int i = row; i < row + reportCalcVal.getRowSpan(); i++) {
                subjectRowMap.put(i, reportCalcVal);
            }
        });
        return subjectRowMap;
    }

    /**
     * A cell on a row with no subject header is skipped, and the remaining cells are still
     * processed.
     */
    protected void doProcessSummaryAndFormula(Map<Integer, ReportCalcVal> subjectRowMap, ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex) {

        // Both maps come from the top-level account settings only, keyed by account id with the
        // first setting kept; nested settings are reached only as children of a summary setting.
        ReportTemplate template = this.report.getTemplate();
        Map<Long, TemplateAccountSetting> summarySubjectMap = template
                .getAccountSettings().stream()
                .filter(Objects::nonNull)
                .filter(item -> ReportInputType.SUMMARY == item.getInputType())
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity(), (a, b) -> a));

        Map<Long, TemplateAccountSetting> formulaSubjectMap = template
                .getAccountSettings().stream()
                .filter(Objects::nonNull)
                .filter(item -> ReportInputType.FORMULA == item.getInputType())
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity(), (a, b) -> a));

        //从上到下查询，所有的汇总都是计算汇总
        Map<String, ReportCalcVal> dataMap = queryIndex.getDataMap();
        ReportDataIndexQueryMap<String> indexQueryMap = queryIndex.getIndexQueryMap();
        // Walks the plain data cells of the index; a cell whose subject is in both maps ends up
        // with the formula setting, which is applied second.
        for (ReportCalcVal reportCalcVal : dataMap.values()) {
            int row = reportCalcVal.getRow();
            ReportCalcVal subject = subjectRowMap.get(row);
            if(EmptyUtil.isEmpty(subject)){
                continue;
            }
            processSummaryItemIfNeed(subject, reportCalcModel, summarySubjectMap, dataMap, indexQueryMap, reportCalcVal);
            processFormulaItemIfNeed(subject, reportCalcModel, formulaSubjectMap, dataMap, indexQueryMap, reportCalcVal);

        }

    }

    /**
     * Turns the subject's template formula into a cell formula: each [id] term is replaced by the
     * position of the cell that differs from this one only in its subject member, or by 0 when no
     * such cell is indexed.
     */
    private void processFormulaItemIfNeed(ReportCalcVal subjectRowDim,
                                          ReportCalcModel reportCalcModel,
                                          Map<Long, TemplateAccountSetting> formulaSubjectMap,
                                          Map<String, ReportCalcVal> dataMap,
                                          ReportDataIndexQueryMap<String> indexQueryMap, ReportCalcVal reportCalcVal) {
        Object subjectId = subjectRowDim.getValue();
        if(!formulaSubjectMap.containsKey(subjectId)) {
            return;
        }
        // 满足是公式项目，取出公式中引用的会计科目
        TemplateAccountSetting accountSetting = formulaSubjectMap.get(subjectId);
        // 获取公式
        String formula = accountSetting.getFormula();

        if (EmptyUtil.isEmpty(formula)) {
            return;
        }
        // An empty map means the formula has no [id] term, so the cell keeps whatever formula it
        // had.
        Map<Long, String> subjectIdItemMap = getFormulaChildItem(formula);
        
        if(CollectionUtils.isEmpty(subjectIdItemMap)) {
            return;
        }
        DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
        Long subjectDimDimensionId = subjectRowDim.getDimensionId();
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        int index = dimensionIdList.indexOf(subjectDimDimensionId);
        if(index == -1) {
            return;
        }
        for (Map.Entry<Long, String> entry : subjectIdItemMap.entrySet()) {
            Long formulaChildItem = entry.getKey();
            // The subject slot of this cell's dimension list is reused for each term; every
            // iteration overwrites it before the lookup.
            dimensionInfo.getMemberIdList().set(index, formulaChildItem);
            String colRowInfo = indexQueryMap.find(dimensionInfo);
            if(EmptyUtil.isEmpty(colRowInfo)) {
                // String.replace changes every occurrence of the term at once. Example:
                // "[101]+[102]" with no cell for 102 becomes the position of the 101 cell followed
                // by "+0".
                formula = formula.replace(subjectIdItemMap.get(formulaChildItem), "0");
                continue;
            }
            ReportCalcVal reportCalcValFormulaChildItem = dataMap.get(colRowInfo);
            String formulaItem = ExcelUtils.xy2Pos(reportCalcValFormulaChildItem.getCol(), reportCalcValFormulaChildItem.getRow());
            formula = formula.replace(subjectIdItemMap.get(formulaChildItem), formulaItem);
        }
        if(EmptyUtil.isEmpty(formula)) {
            return;
        }
        // getFormula parses the rewritten text into operands and operators with this cell as the
        // left value.
        reportCalcVal.setFormula(getFormula(formula, reportCalcVal, dataMap));
    }

    /**
     * Extracts subject terms of the form [digits] from a formula text, keyed by id with the
     * bracketed text as value.
     */
    private Map<Long, String> getFormulaChildItem(String formula) {
        if(EmptyUtil.isEmpty(formula)) {
            return Collections.emptyMap();
        }
        // 去除括号
        String[] formulaItemArr = formula.replaceAll("\\(", "").replaceAll("\\)", "").split("[\\+|\\-]");
        Map<Long, String> subjectIdItemMap = new HashMap<>(formulaItemArr.length);
        for (String formulaItem : formulaItemArr) {
            // Parentheses are removed and the text split on "+", "-" and "|"; only tokens that are
            // exactly a bracketed number are kept. Example: "([101]+[102])-[103]*2" gives tokens
            // "[101]", "[102]" and "[103]*2", so only 101 and 102 are returned.
            if(formulaItem.matches("^(\\[)[0-9]+(\\])$")) {
                Long subjectId = Long.valueOf(formulaItem.replace("[","").replace("]",""));
                subjectIdItemMap.put(subjectId, formulaItem);
            }
        }
        return subjectIdItemMap;
    }

    /**
     * For a SUMMARY subject, sums the cells that match this cell in every indexed dimension but
     * carry one of the setting's child subjects, with duplicates dropped; every rate is 1 because
     * no currency map is passed.
     */
    private void processSummaryItemIfNeed(ReportCalcVal subjectRowDim, ReportCalcModel reportCalcModel,
                                          Map<Long, TemplateAccountSetting> summarySubjectMap,
                                          Map<String, ReportCalcVal> dataMap,
                                          ReportDataIndexQueryMap<String> indexQueryMap, ReportCalcVal reportCalcVal) {
        Long subjectDimensionId = subjectRowDim.getDimensionId();
        Object subjectId = subjectRowDim.getValue();
        if(EmptyUtil.isEmpty(subjectId)) {
            return;
        }
        if(!summarySubjectMap.containsKey(subjectId)) {
            return;
        }
        // 满足是汇总项目，判断下汇总会计科目包含的子项
        TemplateAccountSetting accountSetting = summarySubjectMap.get(subjectId);
        List<TemplateAccountSetting> children = accountSetting.getChildren();
        if(org.apache.commons.collections.CollectionUtils.isEmpty(children)) {
            return;
        }
        DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        // 科目所在位置
        int index = dimensionIdList.indexOf(subjectDimensionId);

        List<String> childResultList = new ArrayList<>(64);
        for (TemplateAccountSetting child : children) {
            // Each child id overwrites the subject slot before its lookup, so the results for all
            // children are gathered from the same dimension list.
            dimensionInfo.getMemberIdList().set(index, child.getAccountMemId());
            childResultList.addAll(indexQueryMap.findList(dimensionInfo));
        }
        if(EmptyUtil.isEmpty(childResultList)) {
            return;
        }
        List<ReportCalcVal> reportCalcValList = childResultList.stream()
                .distinct()
                .map(dataMap::get)
                .collect(Collectors.toList());
        reportCalcVal.setFormula(getSumFormula(reportCalcVal, reportCalcValList, Collections.emptyMap()));
    }

    /**
     * Returns true only in a non-detail planning template, for a Report in SAVE status or for a
     * PlanChangeReport whose record bill status is STAGE or COMMITTED.
     */
    protected boolean needDisposeFormulaAndSummary() {
        //明细模板里面不需要处理
        ReportTemplate template = this.report.getTemplate();
        if(template.getTemplateType() == TemplateType.DETAIL) {
            return false;
        }
        //预算填报和调整才处理
        TemplateUseType templateUse = template.getTemplateUse();
        if(templateUse != TemplateUseType.PLANING) {
            return false;
        }
        if (Report.class.isInstance(this.report)) {
            Report planReport = (Report) this.report;
            if (planReport.getProcessStatus() == ReportProcessStatus.SAVE) {
                return true;
            }
        }
        if (PlanChangeReport.class.isInstance(this.report)) {
            PlanChangeReport changeReport = (PlanChangeReport) this.report;
            if (changeReport.getRecordBillStatus() == BillStatus.STAGE
                    || changeReport.getRecordBillStatus() == BillStatus.COMMITTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * 对所有汇总单元格进行处理
     *
     * @param summaryDataList 所有汇总单元格
     * @param queryIndex      行维度查询索引
     * @param sumPredicate    小计cell过滤器
     * @param colLittleSumCellFilter 列汇总单元格过滤器，处理小计时为null
     */
    protected void processSummary(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, CalcValColQueryIndex queryIndex, Predicate<ReportCalcVal> sumPredicate, Predicate<ReportCalcVal> colLittleSumCellFilter) {

        if(EmptyUtil.isEmpty(summaryDataList)) {
            logger.info("不存在需要汇总的cell");
            return;
        }
        Set<Integer> rowLittleSumIndex = new HashSet<>(128);
        Set<Integer> colLittleSumIndex = new HashSet<>(128);

        List<ReportCalcVal> littleSumCells = summaryDataList.stream().filter(sumPredicate)
                .collect(Collectors.toList());
        // 本次无非汇总行可汇总，直接返回
        if(EmptyUtil.isEmpty(littleSumCells)) {
            logger.info("不存在小计或合计cell");
            return;
        }
        // Rows under summary row headers and columns under summary column headers, the latter
        // optionally filtered, mark where a cell is a summary on both axes.
        fillRowAndColIndex(rowLittleSumIndex, colLittleSumIndex, reportCalcModel, colLittleSumCellFilter);
        // 行或者父级行是汇总维度时使用
        Function<ReportCalcVal, Predicate<ReportCalcVal>> periodSummaryOnOneLevelFunction
                = getPeriodSummaryOnOneLevelFilter(reportCalcModel, rowLittleSumIndex::contains, Objects.nonNull(colLittleSumCellFilter));

        Function<ReportCalcVal, Predicate<ReportCalcVal>> duplicateSubtotalFunction = duplicateSubtotalFilter(reportCalcModel);
        ReportDataIndexQueryMap<String> indexQueryMap = queryIndex.getIndexQueryMap();
        Map<String, ReportCalcVal> dataMap = queryIndex.getDataMap();

        // Each summary cell queries the index with its own dimension list; cells whose lookup
        // returns nothing keep their current formula.
        for (ReportCalcVal reportCalcVal : littleSumCells) {
            int col = reportCalcVal.getCol();
            int row = reportCalcVal.getRow();
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(col, row);
            // For detail templates, null members and non-main system dimensions are removed first,
            // matching how build indexed the cells.
            filterNullIfNeed(dimensionInfo);
            // 参与运算的单元格,且基础数据没查到，则不需要处理
            List<String> list = indexQueryMap.findList(dimensionInfo);
            if (EmptyUtil.isEmpty(list)) {
                continue;
            }

            Predicate<ReportCalcVal> periodSummaryOnOneLevelFilter = periodSummaryOnOneLevelFunction.apply(reportCalcVal);
            // In detail templates a summary only adds cells of its own row.
            if(report.getTemplate().getTemplateType() == TemplateType.DETAIL) {
                periodSummaryOnOneLevelFilter = periodSummaryOnOneLevelFilter.and(rcv -> rcv.getRow() == reportCalcVal.getRow());
            }
            // A cell that is a summary on both a row and a column switches to the
            // duplicate-subtotal filter, which replaces the period filter and also the detail
            // same-row rule.
            if(rowLittleSumIndex.contains(row) && colLittleSumIndex.contains(col)) {
                periodSummaryOnOneLevelFilter = duplicateSubtotalFunction.apply(reportCalcVal);
            }
            // 通过reportCalcVal把dim里面可能重复的进行设置
            List<ReportCalcVal> reportCalcValList = list.stream()
                    // dimInfo本身中存在重复cell，故过滤
                    .distinct()
                    .map(dataMap::get)
                    .filter(Objects::nonNull)
                    .filter(periodSummaryOnOneLevelFilter)
                    .collect(Collectors.toList());
            // Currency ids per operand select the exchange rates inside the formula; getSumFormula
            // applies rates only when the operands have more than one currency.
            Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, reportCalcValList);
            reportCalcVal.setFormula(getSumFormula(reportCalcVal, reportCalcValList, currencyInfoMap));
            // Percent cells turn the sum into an average over the operands with a positive value.
            if(reportCalcVal.getValueType().getReportCellType() == ReportCellType.PERCENT) {
                handlePercentVal(reportCalcVal, reportCalcValList);
            }
        }
    }

    /**
     * Fixed templates only. For each selected summary cell whose metric is an ANALYSE metric, the
     * value is computed from its base metrics and the formula cleared; cells with any other metric
     * are left alone.
     */
    protected void calTotalRowMetricVal(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, Predicate<ReportCalcVal> sumPredicate, CalcValColQueryIndex queryIndex){
        ReportTemplate template = this.report.getTemplate();
        if(template.getTemplateType() != TemplateType.FIXED){
            return;
        }
        if(EmptyUtil.isEmpty(summaryDataList)) {
            logger.info("不存在需要汇总的cell");
            return;
        }

        List<ReportCalcVal> littleSumCells = summaryDataList.stream().filter(sumPredicate)
                .collect(Collectors.toList());
        // 本次无非汇总行可汇总，直接返回
        if(EmptyUtil.isEmpty(littleSumCells)) {
            logger.info("不存在小计或合计cell");
            return;
        }

        for (ReportCalcVal reportCalcVal : littleSumCells) {
            int col = reportCalcVal.getCol();
            int row = reportCalcVal.getRow();
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(col, row);
            filterNullIfNeed(dimensionInfo);
            // 合计纵向汇总

            Long metricDimId = this.metricDim.getId();
            Object metricMemberId = dimensionInfo.getMemberByDimensionId(metricDimId);
            Optional<MetricMember> metricMemberOpt = Optional.empty();
            if (!Objects.equals(metricMemberId, 0L)) { //如果不是0，  则获取指标;   如果是0， 则说明是单值报表
                metricMemberOpt = this.metricDim.getAllDimMemberList().stream().filter(MetricMember.class::isInstance)
                    .filter(member -> Objects.equals(member.getId(), metricMemberId))
                    .map(MetricMember.class::cast).findAny();
            }
            //非运算指标，不进行处理
            if(!metricMemberOpt.isPresent()|| metricMemberOpt.get().getMetricType() != MetricMemberTypeEnum.ANALYSE) {
                continue;
            }

            // 运算指标合计列计算合计逻辑,数据没查到，设置为0
            calTotalRowAnalyseMetricVal(reportCalcVal, dimensionInfo, metricMemberOpt.get(), queryIndex, reportCalcModel);

        }
    }

    /**
     * 同期间多维度留一维度小计/合计,会导致合计的公式C8=C1+c2+C3 .....  C1=C2=C3 从上下文推断出为列的小计.合计的小计
     */
    protected Function<ReportCalcVal,Predicate<ReportCalcVal>> duplicateSubtotalFilter(ReportCalcModel reportCalcModel) {
        // Column range filter for cells that are summaries on both axes; without a period column
        // dimension or a detail period type every cell passes.
        ReportTemplate template = this.report.getTemplate();
        List<TemplateDim> colDimList = template.getColDimList();
        Optional<TemplateDim> templateDimOptional = colDimList.stream()
                .filter(td -> td.getDimType() == DimensionType.PERIOD)
                .sorted(Comparator.comparing(TemplateDim::getLevel))
                .findFirst();
        if (!templateDimOptional.isPresent()) {
            return currentLittleSumCell-> reportCalcVal -> true;
        }

        ReportPeriodType reportPeriodType = this.report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        if(detailPeriodType == null) {
            return currentLittleSumCell-> reportCalcVal -> true;
        }

        ReportCalcTree colTree = reportCalcModel.getColTree();
        ReportCalcValTreeNode root = colTree.getRoot();

        TemplateDim periodDim = templateDimOptional.get();
        return currentLittleSumCell->reportCalcVal -> {
            List<ReportCalcValTreeNode> children = root.getChildren();
            int currentCol = currentLittleSumCell.getCol();
            // Descends the column tree level-1 times, each time into the node whose span covers
            // the summary cell's column, and stops early when none covers it.
            for (int level = getRealLevelIfNeed(periodDim, colTree, currentLittleSumCell); level > 1; level--) {
                Optional<ReportCalcValTreeNode> first = children.stream()
                        .filter(node -> node.getCol() <= currentCol && node.getCol() + node.getColSpan() - 1 >= currentCol)
                        .findFirst();
                if(!first.isPresent()){
                    break;
                }
                children = first.get().getChildren();
            }

            Optional<ReportCalcValTreeNode> first = children
                    .stream()
                    .filter(node -> Objects.equals(node.getCalcVal().getDimensionId(), periodDim.getDimensionId()))
                    .filter(rcv->currentCol>rcv.getCol() && currentCol<=(rcv.getCol()+rcv.getColSpan()))
                    .findFirst();
            // The matched period node starts left of the summary column and its start plus span
            // reaches that column; with no such node every cell passes.
            if(!first.isPresent()) {
                return true;
            }

            ReportCalcValTreeNode treeNode = first.get();
            int colStart = treeNode.getCol();
            int colEnd = colStart + treeNode.getColSpan() - 1;
            // 是汇总，自上而下去掉同维度的
            if(treeNode.isSummary()) {
                // For a summary node the range widens: to the parent's whole span when the parent
                // has the same dimension, else from the first sibling's column up to the summary
                // node's column.
                ReportCalcValTreeNode parent = treeNode.getParent();
                Long summaryCellDimensionId = treeNode.getCalcVal().getDimensionId();
                Long parentCellDimensionId = parent.getCalcVal().getDimensionId();
                List<ReportCalcValTreeNode> parentChildren = parent.getChildren();
                colStart = Objects.equals(summaryCellDimensionId, parentCellDimensionId)?parent.getCol() : parentChildren.get(0).getCol();;
                colEnd = Objects.equals(summaryCellDimensionId, parentCellDimensionId)? colStart + parent.getColSpan() - 1: treeNode.getCol();
            }


            // Example: a node at column 4 with span 3 gives the range 4 to 6, and the strict right
            // bound accepts columns 4 and 5 only.
            return colStart <= reportCalcVal.getCol() && colEnd > reportCalcVal.getCol();
        };
    }


    /**
     * Maps "col_row" of each operand to its currency member, skipping operands whose dimension
     * list has no currency dimension; a cell at column 3, row 7 is keyed "3_7".
     */
    protected Map<String, Object> getCurrencyInfoMap(ReportCalcModel reportCalcModel, List<ReportCalcVal> reportCalcValList) {
        if(EmptyUtil.isEmpty(reportCalcValList)) {
            return Collections.emptyMap();
        }
        Map<String, Object> currencyInfoMap = new HashMap<>(16);
        for (ReportCalcVal rcv : reportCalcValList) {
            DimensionInfoBean dimensionInfoBean = reportCalcModel.getDimensionInfo(rcv.getCol(), rcv.getRow());
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            int indexOf = dimensionIdList.indexOf(this.currencyDimensionId);
            if (indexOf != -1) {
                String colRowInfo = String.join("_", String.valueOf(rcv.getCol()), String.valueOf(rcv.getRow()));
                currencyInfoMap.put(colRowInfo, dimensionInfoBean.getMemberIdList().get(indexOf));
            }

        }
        return currencyInfoMap;
    }

    /**
     * Returns 1 unless the map holds more than one distinct currency and the source is a Report;
     * then the report's exchange rate for the id, or 1 when the rate map has none.
     */
    protected BigDecimal getCurrencyRate(Long currencyId, Map<String, Object> currencyInfoMap) {
        Map<Object,BigDecimal> rateInfo = Collections.emptyMap();
        Set<Object> currencyIdSet = new HashSet<>(currencyInfoMap.values());
        if(currencyIdSet.size() > 1 && this.report instanceof Report) {
            rateInfo = ((Report)report).getExchangeRateMap();
        }
        return rateInfo.getOrDefault(currencyId, BigDecimal.ONE);
    }

    /**
     * 行或者父级行是汇总维度时使用期间汇总的类型。范围是明细这种包含父子情况的汇总或非明细的分析组合的期间汇总
     *
     * @param reportCalcModel    计算维度模型
     * @param rowLittleSumFilter 行的过滤器
     * @param isSum              是否为合计，合计时不过滤
     * @return 期间汇总的过滤器
     */
    protected Function<ReportCalcVal, Predicate<ReportCalcVal>> getPeriodSummaryOnOneLevelFilter(ReportCalcModel reportCalcModel, Predicate<Integer> rowLittleSumFilter,
                                                                                                 boolean isSum) {
        // Totals take every found cell, so no column narrowing is done.
        if(isSum) {
            return currentLittleSumCell -> reportCalcVal -> true;
        }
        ReportTemplate template = this.report.getTemplate();
        List<TemplateDim> colDimList = template.getColDimList();
        Optional<TemplateDim> templateDimOptional = colDimList.stream()
                .filter(td -> td.getDimType() == DimensionType.PERIOD)
                .sorted(Comparator.comparing(TemplateDim::getLevel))
                .findFirst();
        if (!templateDimOptional.isPresent()) {
            return currentLittleSumCell -> reportCalcVal -> true;
        }
        ReportPeriodType reportPeriodType = this.report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        if (detailPeriodType == null) {
            return currentLittleSumCell -> reportCalcVal -> true;
        }
        ReportCalcTree colTree = reportCalcModel.getColTree();
        ReportCalcValTreeNode root = colTree.getRoot();
        TemplateDim templateDim = templateDimOptional.get();

        // For a cell on a summary row every found cell passes. Otherwise the tree is walked as in
        // duplicateSubtotalFilter, a summary period node on tree row level-1 in the same column is
        // preferred, and the covering period node is the fallback.
        return currentLittleSumCell -> reportCalcVal -> {
            if(rowLittleSumFilter.test(currentLittleSumCell.getRow())) {
                return true;
            }
            List<ReportCalcValTreeNode> children = root.getChildren();
            int currentCol = currentLittleSumCell.getCol();
            for (int level = getRealLevelIfNeed(templateDim, colTree, currentLittleSumCell); level > 1; level--) {
                Optional<ReportCalcValTreeNode> first = children.stream()
                        .filter(node -> node.getCol() <= currentCol && node.getCol() + node.getColSpan() - 1 >= currentCol)
                        .findFirst();
                if(!first.isPresent()){
                    break;
                }
                children = first.get().getChildren();
            }
            // 获取自上而下的汇总
            Optional<ReportCalcValTreeNode> first = children.stream()
                    .filter(node -> Objects.equals(node.getCalcVal().getDimensionId(), templateDim.getDimensionId()))
                    .filter(ReportCalcValTreeNode::isSummary)
                    .filter(reportCalcValTreeNode -> reportCalcValTreeNode.getRow() == templateDim.getLevel() - 1)
                    .filter(reportCalcValTreeNode -> reportCalcValTreeNode.getCol() == currentLittleSumCell.getCol())
                    .findFirst();
            if (!first.isPresent()) {
                first = children.stream()
                        .filter(node -> Objects.equals(node.getCalcVal().getDimensionId(), templateDim.getDimensionId()))
                        .filter(rcv->currentCol>rcv.getCol() && currentCol<=(rcv.getCol()+rcv.getColSpan()))
                        .findFirst();
            }
            if(!first.isPresent()) {
                return true;
            }

            ReportCalcValTreeNode treeNode = first.get();
            int colStart = treeNode.getCol();
            int colEnd = colStart + treeNode.getColSpan() - 1;
            // 是汇总，自上而下去掉同维度的
            if(treeNode.isSummary()) {
                ReportCalcValTreeNode parent = treeNode.getParent();
                Long summaryCellDimensionId = treeNode.getCalcVal().getDimensionId();
                Long parentCellDimensionId = parent.getCalcVal().getDimensionId();
                List<ReportCalcValTreeNode> parentChildren = parent.getChildren();
                colStart = Objects.equals(summaryCellDimensionId, parentCellDimensionId)?parent.getCol() : parentChildren.get(0).getCol();;
                colEnd = Objects.equals(summaryCellDimensionId, parentCellDimensionId)? colStart + parent.getColSpan() - 1: treeNode.getCol();
            }
            // The right bound is clipped to the summary cell's own right edge, and only cells on
            // the summary's row pass. Example: range 2 to 8 with a summary at column 5, span 1,
            // becomes 2 to 5, accepting columns 2 to 4 on that row.
            int littleColEnd = currentLittleSumCell.getCol() + currentLittleSumCell.getColSpan() - 1;
            if((currentLittleSumCell.getCol() + currentLittleSumCell.getColSpan() - 1)< colEnd) {
                colEnd = littleColEnd;
            }
            return colStart <= reportCalcVal.getCol() && colEnd > reportCalcVal.getCol() && currentLittleSumCell.getRow() == reportCalcVal.getRow();
        };
    }

    /**
     * Period dimensions that expand in rolling-with-detail reports sit one tree level deeper, so
     * the level is raised by 1. The summary column at the far right of the first period node keeps
     * the original level. Plan reports and plan change reports are both checked; any other report
     * keeps the original level.
     */
    private int getRealLevelIfNeed(TemplateDim templateDim, ReportCalcTree colTree, ReportCalcVal currentLittleSumCell) {
        int level = templateDim.getLevel();
        if(!templateDim.getDimType().isPeriodDim()) {
            return level;
        }
        boolean rollContainsDetail = this.report instanceof Report ? ((Report)this.report).isRollContainsDetail()
                : this.report instanceof PlanChangeReport && ((PlanChangeReport)this.report).isRollContainsDetail();
        if(!rollContainsDetail) {
            return level;
        }
        if(!templateDim.isExpand()) {
            return level;
        }
        // 我们这里的level代表的是小计或合计的行，不是正常的维度级次，所以此处需要+1
        level = level + 1;
        ReportCalcValTreeNode root = colTree.getRoot();
        Optional<ReportCalcValTreeNode> first = root.getChildren()
                .stream()
                .filter(rcv->Objects.equals(rcv.getCalcVal().getDimensionId(), templateDim.getDimensionId()))
                .findFirst();
        if(!first.isPresent()) {
            return level;
        }
        ReportCalcValTreeNode treeNode = first.get();
        Optional<ReportCalcValTreeNode> summaryNodeOP = treeNode.getChildren()
                .stream().filter(ReportCalcValTreeNode::isSummary).findFirst();
        // Example: the first period node at column 2 with span 5 ends at column 6; a summary cell
        // at column 6, with a summary child present, takes back the original level.
        if(treeNode.getCol() + treeNode.getColSpan() - 1 == currentLittleSumCell.getCol() && summaryNodeOP.isPresent()) {
            level = level - 1;
        }
        return level;
    }

    /**
     * Builds "left = sum of cell times rate" over the operands in list order. Example: operands at
     * row 2, col 1 and row 3, col 1 with rates 1 and 7.1 give B3 * 1 + B4 * 7.1, since POI
     * CellReference takes 0-based row and column.
     */
    protected Formula getSumFormula(ReportCalcVal leftCalcVal, List<ReportCalcVal> reportCalcValList, Map<String, Object> currencyInfoMap) {
        Formula formula = new Formula();

        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(new CellReference(leftCalcVal.getRow(), leftCalcVal.getCol()).formatAsString());
        formula.setLeftVal(leftOperationVal);
        //判断是否多币种
        Map<Object, BigDecimal> rateInfo = Collections.emptyMap();
        Set<Object> currencyIdSet = new HashSet<>(currencyInfoMap.values());
        // Rates are looked up only for a Report whose operands have more than one currency;
        // otherwise each rate is 1.
        if (currencyIdSet.size() > 1 && this.report instanceof Report) {
            rateInfo = ((Report) this.report).getExchangeRateMap();
        }

        Deque<IFormulaOperator> operator = new LinkedList<>();
        for (int i = 0; i < reportCalcValList.size(); i++) {
            ReportCalcVal reportCalcVal = reportCalcValList.get(i);
            int currCol = reportCalcVal.getCol();
            int currRow = reportCalcVal.getRow();
            String excelPost = new CellReference(currRow, currCol).formatAsString();
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(excelPost);
            if (reportCalcVal.getValue() != null) {
                rightVal.setValue(reportCalcVal.getValue().toString());
            }
            operator.add(rightVal);
            // 单个单元格要增加汇率字段
            FormulaOperatorSymbol multiSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.MULTI);
            operator.add(multiSymbol);
            FormulaOperationVal rateVal = new FormulaOperationVal();
            String key = String.join("_", String.valueOf(reportCalcVal.getCol()), String.valueOf(reportCalcVal.getRow()));
            // An operand without a currency entry, or a currency without a rate, falls back to
            // rate 1.
            Object currencyId = currencyInfoMap.getOrDefault(key, 0L);
            BigDecimal rate = rateInfo.getOrDefault(currencyId, BigDecimal.ONE);
            rateVal.setName(rate.toPlainString());
            rateVal.setValue(rate.toPlainString());
            rateVal.setValType(FormulaOperationValType.CONSTANT);
            operator.add(rateVal);
            FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
            operator.add(addSymbol);
        }
        // Drops the trailing PLUS; an empty operand list leaves an empty deque, so the formula has
        // only a left value.
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(operator)) {
            operator.removeLast();
        }
        formula.setOperator(operator);
        return formula;
    }

    /**
     * Row and column positions are expanded by span; a null filter accepts every summary column
     * header.
     */
    protected void fillRowAndColIndex(Set<Integer> rowLittleSumIndex, Set<Integer> colLittleSumIndex, ReportCalcModel reportCalcModel, Predicate<ReportCalcVal> filter) {
        List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
        rowDimValList.stream()
                .filter(ReportCalcVal::isSummary)
                .forEach(reportCalcVal -> {
                    int row = reportCalcVal.getRow();
                    for (int i = row; i < row + reportCalcVal.getRowSpan(); i++) {
                        rowLittleSumIndex.add(i);
                    }
                });
        if(EmptyUtil.isEmpty(filter)) {
            filter = reportCalcVal -> true;
        }
        colDimValList.stream()
                .filter(ReportCalcVal::isSummary)
                .filter(filter::test)
                .forEach(reportCalcVal -> {
                    int col = reportCalcVal.getCol();
                    for (int i = col; i < col + reportCalcVal.getColSpan(); i++) {
                        colLittleSumIndex.add(i);
                    }
                });
    }

    /**
     * Parses a plain "+"/"-" text into operands and operators. Example: "SUM(C5+C6)-10" gives
     * operands C5, C6 and the constant 10 with operators "+" and "-"; cell operands take the
     * current value of the matching dataMap cell.
     */
    private Formula getFormula(String excelFormula, ReportCalcVal leftCalcVal, Map<String, ReportCalcVal> dataMap) {
        Formula formula = new Formula();
        // 设置左值
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(new CellReference(leftCalcVal.getRow(), leftCalcVal.getCol()).formatAsString());
        formula.setLeftVal(leftOperationVal);
        Deque<IFormulaOperator> operator = new LinkedList<>();
        //1、去除SUM(其中()与公式联动删除)
        excelFormula = excelFormula.replaceAll("SUM\\(", "");
        excelFormula = excelFormula.replaceAll("\\)", "");
        //2、去除+-分割值
        String regEx = "\\+|\\-";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(excelFormula);
        // The same pattern splits the operands and, through the matcher, yields the operators in
        // order, so operator i sits between operands i and i+1.
        String[] excelPostArr = p.split(excelFormula);
        // 收集运算符
        List<String> symbolArr = new ArrayList<>(excelPostArr.length - 1);
        if (excelPostArr.length > 0) {
            for (int count = 0; count < excelPostArr.length; count++) {
                if (m.find()) {
                    symbolArr.add(m.group());
                }
            }
        }
        //3、组装公式
        for (int i = 0; i < excelPostArr.length; i++) {
            String excelPost = excelPostArr[i];
            // NumberUtils.isNumber decides between a constant and a cell position.
            boolean numeric = NumberUtils.isNumber(excelPost);
            //4.1处理右侧数据
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(excelPost);
            if (!numeric) {
                // The position is turned back into the "col_row" key used by dataMap; a cell
                // missing from the map, or with a null value, leaves the operand without a value.
                int col = ExcelUtils.pos2X(excelPost);
                int row = ExcelUtils.pos2Y(excelPost);
                String key = String.join("_", String.valueOf(col), String.valueOf(row));
                ReportCalcVal item = dataMap.get(key);
                if (EmptyUtil.isNoEmpty(item) && Objects.nonNull(item.getValue())) {
                    rightVal.setValue(item.getValue().toString());
                }
            } else {
                rightVal.setValue(excelPost);
                rightVal.setValType(FormulaOperationValType.CONSTANT);
            }
            operator.add(rightVal);
            //4.2处理右侧运算符
            if (i < symbolArr.size()) {
                FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbolArr.get(i)));
                operator.add(addSymbol);
            }
        }
        formula.setOperator(operator);
        return formula;
    }

    /**
     * Indexes every given cell.
     */
    public CalcValColQueryIndex build(List<CalcValColRowInfo> calcValColRowInfoList, ReportCalcModel reportCalcModel) {
        return build(calcValColRowInfoList, reportCalcModel, reportCalcVal->true);
    }

    /**
     * Builds the query index and the cell map together, so every key the index returns resolves in
     * dataMap. Each cell is indexed under each main dimension it carries and, when subject-flow
     * combine is enabled on the template, under the dimensions of virtual leaf columns too.
     */
    public CalcValColQueryIndex build(List<CalcValColRowInfo> calcValColRowInfoList, ReportCalcModel reportCalcModel, Predicate<ReportCalcVal> predicate) {
        calcValColRowInfoList = calcValColRowInfoList.stream()
                .filter(Objects::nonNull)
                .filter(calcValColRowInfo -> predicate.test(calcValColRowInfo.getReportCalcVal()))
                .collect(Collectors.toList());
        ReportDataIndexQueryMap<String> map = new ReportDataIndexQueryMap<>(calcValColRowInfoList.size());
        Set<Long> mainDimensionIds = system.getMainDimList().stream()
                .map(Dimension::getId)
                .collect(Collectors.toSet());
        boolean enableSubjectFlowCombine = TemplateInfoHelper.hasEnableSubjectFlowCombine(report.getTemplate());
        if (enableSubjectFlowCombine) {
            List<Long> dimensionIds = reportCalcModel.getColTree().getLeafList().stream().filter(item -> item.getCalcVal().isVirtualCell())
                    .map(item -> item.getCalcVal().getDimensionId()).collect(Collectors.toList());
            if (!org.apache.commons.collections.CollectionUtils.isEmpty(dimensionIds)) {
                mainDimensionIds.addAll(dimensionIds);
            }
        }
        Map<String,ReportCalcVal> dataMap = new HashMap<>(calcValColRowInfoList.size());
        for (CalcValColRowInfo calcValColRowInfo : calcValColRowInfoList) {
            ReportCalcVal reportCalcVal = calcValColRowInfo.getReportCalcVal();
            // getDimensionInfoWithVirtual makes virtual column dimensions appear in the list;
            // detail templates then drop null and non-main members.
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfoWithVirtual(reportCalcVal.getCol(), reportCalcVal.getRow());
            filterNullIfNeed(dimensionInfo);
            List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
            List<Object> memberIdList = dimensionInfo.getMemberIdList();
            for (int i = 0; i < dimensionIdList.size(); i++) {
                Long dimensionId = dimensionIdList.get(i);
                if(mainDimensionIds.contains(dimensionId)) {
                    Long memberId = (Long) memberIdList.get(i);
                    map.addData(dimensionId, memberId, calcValColRowInfo.getColRow());
                }
            }
            // The key is "col_row", the same format getFormula and getCurrencyInfoMap use.
            dataMap.put(calcValColRowInfo.getColRow(),reportCalcVal);
        }
        return new CalcValColQueryIndex(map, dataMap);
    }

    /**
     * Detail templates only: removes entries with a null member and entries for system dimensions
     * that are not main, while dimensions unknown to the system stay. The loop runs backwards so
     * removals do not shift positions still to be visited.
     */
    protected void filterNullIfNeed(DimensionInfoBean dimensionInfo) {
        ReportTemplate template = this.report.getTemplate();
        if(template.getTemplateType() != TemplateType.DETAIL) {
            return;
        }
        // 明细模板：去掉成员为空的维度，以及体系内的非主维度
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        for (int i = dimensionIdList.size() - 1; i >= 0; i--) {
            if ((Objects.isNull(memberIdList.get(i)))
                ||(!mainDimensionIds.contains(dimensionIdList.get(i)) && allDimIdSet.contains(dimensionIdList.get(i)))) {
                memberIdList.remove(i);
                dimensionIdList.remove(i);
            }
        }
    }

    /**
     * Pairs a query index with the cell map built beside it, so keys from one resolve in the
     * other.
     */
    public static class CalcValColQueryIndex {
        private ReportDataIndexQueryMap<String> indexQueryMap;
        private Map<String, ReportCalcVal> dataMap;

        public CalcValColQueryIndex(ReportDataIndexQueryMap<String> indexQueryMap, Map<String, ReportCalcVal> dataMap) {
            this.indexQueryMap = indexQueryMap;
            this.dataMap = dataMap;
        }

        public ReportDataIndexQueryMap<String> getIndexQueryMap() {
            return indexQueryMap;
        }

        public void setIndexQueryMap(ReportDataIndexQueryMap<String> indexQueryMap) {
            this.indexQueryMap = indexQueryMap;
        }

        public Map<String, ReportCalcVal> getDataMap() {
            return dataMap;
        }

        public void setDataMap(Map<String, ReportCalcVal> dataMap) {
            this.dataMap = dataMap;
        }

        /**
         * Resolves the matched keys to cells and drops keys with no cell.
         */
        public List<ReportCalcVal> findList(DimensionInfoBean dimensionInfoBean) {
           return indexQueryMap.findList(dimensionInfoBean)
                   .stream()
                   .map(dataMap::get)
                   .filter(Objects::nonNull)
                   .collect(Collectors.toList());
        }


    }

    /**
     * Wraps a cell with its "col_row" key, the key format shared by the index and every lookup
     * map.
     */
    public static class CalcValColRowInfo {
        private ReportCalcVal reportCalcVal;
        private String colRow;

        public CalcValColRowInfo(ReportCalcVal reportCalcVal) {
            this.colRow = String.join("_", String.valueOf(reportCalcVal.getCol()), String.valueOf(reportCalcVal.getRow()));
            this.reportCalcVal = reportCalcVal;
        }

        public ReportCalcVal getReportCalcVal() {
            return reportCalcVal;
        }

        public String getColRow() {
            return colRow;
        }
    }

    /**
     * Turns an existing sum formula into (sum) / n, where n counts operands whose value is a
     * BigDecimal or Integer above zero. Example: values 0.2, 0.4, 0 and null give n = 2. With n =
     * 0 the sum is left as is.
     */
    protected void handlePercentVal(ReportCalcVal reportCalcVal, List<ReportCalcVal> reportCalcValList) {
        if(reportCalcVal.getValueType() == null
                || reportCalcVal.getValueType().getReportCellType() != ReportCellType.PERCENT) {
            return;
        }
        if (reportCalcVal.getFormula() == null) {
            return;
        }
        if (org.apache.commons.collections.CollectionUtils.isEmpty(reportCalcVal.getFormula().getOperator())) {
            return;
        }
        long count = reportCalcValList.stream().filter(item -> Objects.nonNull(item.getValue()))
                .filter(item -> {
                    if(item.getValue() instanceof BigDecimal) {
                        return ((BigDecimal)item.getValue()).compareTo(BigDecimal.ZERO) > 0;
                    } else if (item.getValue() instanceof Integer) {
                        return ((Integer)item.getValue()).compareTo(0) > 0;
                    }
                    return false;
                }).count();
        if(count <= 0) {
            return;
        }
        // The formula's operator deque is changed in place: a left bracket in front, then a right
        // bracket, a division and the constant n at the end.
        Deque<IFormulaOperator> operator = reportCalcVal.getFormula().getOperator();
        FormulaOperatorSymbol division = new FormulaOperatorSymbol(FormulaSymbolEnum.DIVI);
        FormulaOperatorSymbol bracketLeft = new FormulaOperatorSymbol(FormulaSymbolEnum.BRACKET_LEFT);
        FormulaOperatorSymbol bracketRight = new FormulaOperatorSymbol(FormulaSymbolEnum.BRACKET_RIGHT);
        FormulaOperationVal divisionVal = new FormulaOperationVal();
        divisionVal.setName(count + "");
        divisionVal.setValue(count + "");
        divisionVal.setValType(FormulaOperationValType.CONSTANT);
        operator.addFirst(bracketLeft);
        operator.addLast(bracketRight);
        operator.add(division);
        operator.add(divisionVal);
    }

    /**
     * Sums value times exchange rate over the cells matching the dimension list, skipping null
     * values, then stores the total as value and display text and clears the formula; values must
     * be BigDecimal for the cast.
     */
    private void calTotalRowBaseMetricValCal(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo, CalcValColQueryIndex queryTotalRowIndex, ReportCalcModel reportCalcModel){

        List<ReportCalcVal> reportCalcValList = findReportCalcValListByDimensionInfoInfo(dimensionInfo, queryTotalRowIndex);
        if (org.apache.commons.collections.CollectionUtils.isEmpty(reportCalcValList)){
            return;
        }

        Map<String,Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, reportCalcValList);

        BigDecimal currBaseMetricTotalAmt = BigDecimal.ZERO;
        for (ReportCalcVal baseMetricReportCalcVal : reportCalcValList){
            if (Objects.isNull(baseMetricReportCalcVal.getValue())){
                continue;
            }

            String key = String.join("_", String.valueOf(baseMetricReportCalcVal.getCol()), String.valueOf(baseMetricReportCalcVal.getRow()));
            Object currencyId = currencyInfoMap.getOrDefault(key, 0L);
            BigDecimal rate = getCurrencyRate((Long)currencyId, currencyInfoMap);
            BigDecimal baseMetricValAmt = rate.multiply((BigDecimal)baseMetricReportCalcVal.getValue());
            currBaseMetricTotalAmt = currBaseMetricTotalAmt.add(baseMetricValAmt);
        }

        reportCalcVal.setValue(currBaseMetricTotalAmt);
        reportCalcVal.setDisplayVal(currBaseMetricTotalAmt.toPlainString());
        reportCalcVal.setFormula(null);
    }


    /**
     * Returns the distinct matching cells, or an empty modifiable list when nothing matches.
     */
    private List<ReportCalcVal> findReportCalcValListByDimensionInfoInfo(DimensionInfoBean dimensionInfo, CalcValColQueryIndex queryTotalRowIndex){

        ReportDataIndexQueryMap<String> indexQueryMap = queryTotalRowIndex.getIndexQueryMap();
        Map<String, ReportCalcVal> dataMap = queryTotalRowIndex.getDataMap();
        List<String> list = indexQueryMap.findList(dimensionInfo);
        if(EmptyUtil.isEmpty(list)) {
            return new ArrayList<>(0);
        }
        return list.stream().distinct()
                .map(dataMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }


    /**
     * Computes an analyse metric's value for a summary cell: for each base metric in its
     * expression, the metric in a copy of the dimension list is swapped for the base metric,
     * matching cells are summed with rates, and the expression is evaluated on those sums.
     */
    private void calTotalRowAnalyseMetricVal(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo, MetricMember analyseMetricMember,
                                             CalcValColQueryIndex queryTotalRowIndex, ReportCalcModel reportCalcModel){


        // Only the start row of each summary row header is collected, not every row of its span.
        Set<Integer> rowSummaryNum = reportCalcModel.getRowDimValList()
                .stream().filter(ReportCalcVal::isSummary)
                .map(ReportCalcVal::getRow)
                .collect(Collectors.toSet());
        //行总计为true ，否则非汇总行就是小计
        boolean isRowSummary = rowSummaryNum.contains(reportCalcVal.getRow());

        // The same period narrowing as a subtotal; on summary rows it accepts every cell.
        Function<ReportCalcVal,Predicate<ReportCalcVal>> periodSummaryOnOneLevelFunction = getPeriodSummaryOnOneLevelFilter(reportCalcModel, rowSummaryNum::contains, false);
        Predicate<ReportCalcVal> periodSummaryOnOneLevelFilter = periodSummaryOnOneLevelFunction.apply(reportCalcVal);

        Map<TemplateMetricType, String> calculateParam = new HashMap<>(8);
        List<ReportValueFormulaTypeEnum> reportValueFormulaTypeEnums = MetricValueUtils.splitFormulaBaseMetricType(analyseMetricMember.getValStr());
        // 获取运算指标的的基础指标值,准备运算
        for (ReportValueFormulaTypeEnum reportValueFormulaTypeEnum : reportValueFormulaTypeEnums){

            TemplateMetricType templateMetricType = MetricValueUtils.switchType(reportValueFormulaTypeEnum);
            MetricMember currBaseMetricMember = this.templateMetricType2MetricMemberMap.get(templateMetricType.getCode());

            // 将维度中的运算指标替换为基础指标
            DimensionInfoBean dimensionInfoBeanCopy =  dimensionInfo.copy();
            // The copy keeps the caller's dimension list unchanged across base metrics.
            dimensionInfoBeanCopy.replaceValueIfContains(analyseMetricMember.getDimensionId(),currBaseMetricMember.getId());

            List<ReportCalcVal> reportCalcValList = findReportCalcValListByDimensionInfoInfo(dimensionInfoBeanCopy, queryTotalRowIndex);
            // If any base metric has no cell, the whole result is 0 and the method returns without
            // evaluating the expression.
            if (org.apache.commons.collections.CollectionUtils.isEmpty(reportCalcValList)){
                reportCalcVal.setValue(BigDecimal.ZERO);
                reportCalcVal.setDisplayVal(BigDecimal.ZERO.toPlainString());
                reportCalcVal.setFormula(null);
                return;
            }
            //期间汇总
            reportCalcValList = reportCalcValList
                    .stream().filter(Objects::nonNull)
                    .filter(periodSummaryOnOneLevelFilter)
                    .collect(Collectors.toList());
            //期初期末只取期初或期末，不汇总
            if (!isRowSummary){
                // On a non-summary row of a period start or end subject, the base value is the
                // first found cell for a start subject and the last for an end subject, instead of
                // a sum.
                Long subjectDimId = this.system.getMainDimensionByDimType(DimensionType.SUBJECTS).getId();
                Long subjectMemId = (Long)dimensionInfoBeanCopy.getMemberByDimensionId(subjectDimId);
                AccountMember accountMember = this.periodStartEndMap.get(subjectMemId);
                if (accountMember != null && !reportCalcValList.isEmpty()){
                    // When the period filter left no cell, the empty list is kept as is.
                    if (accountMember.getPeriodDirection().isBeginning()){
                        reportCalcValList = Collections.singletonList(reportCalcValList.get(0));
                    } else {
                        reportCalcValList = Collections.singletonList(reportCalcValList.get(reportCalcValList.size() - 1));
                    }
                }
            }

            Map<String,Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, reportCalcValList);

            BigDecimal currBaseMetricTotalAmt = BigDecimal.ZERO;
            for (ReportCalcVal baseMetricReportCalcVal : reportCalcValList){
                if (Objects.isNull(baseMetricReportCalcVal.getValue())){
                    continue;
                }

                String key = String.join("_", String.valueOf(baseMetricReportCalcVal.getCol()), String.valueOf(baseMetricReportCalcVal.getRow()));
                Object currencyId = currencyInfoMap.getOrDefault(key, 0L);
                // Rates follow getCurrencyRate: applied only when the cells span more than one
                // currency in a Report.
                BigDecimal rate = getCurrencyRate((Long)currencyId, currencyInfoMap);
                BigDecimal baseMetricValAmt = rate.multiply((BigDecimal)baseMetricReportCalcVal.getValue());
                currBaseMetricTotalAmt = currBaseMetricTotalAmt.add(baseMetricValAmt);
            }

            calculateParam.put(templateMetricType,currBaseMetricTotalAmt.toPlainString());
        }

        //运算
        BigDecimal analyseMetricTotalAmt = MetricValueUtils.computeByExpress(analyseMetricMember,calculateParam);

        // transferScaleIfPercent is applied when the metric's data type is percent; the result
        // replaces the value and display text and the formula is cleared.
        analyseMetricTotalAmt = MetricValueUtils.transferScaleIfPercent(analyseMetricMember.getDataType().isPercent(),analyseMetricTotalAmt);
        reportCalcVal.setValue(analyseMetricTotalAmt);
        reportCalcVal.setDisplayVal(analyseMetricTotalAmt.toPlainString());
        reportCalcVal.setFormula(null);
    }


}

/*
 * Builds sum formulas for subtotal cells of a fund plan report. For subjects with an opening or
 * closing direction, it narrows each subtotal's dimension combination to one period member rather
 * than the whole period span. Construction runs init, which works out the report's first and last
 * period member ids and a per-direction map from each report period to the member that supplies
 * its opening or closing value. getResetConsumer returns a per-cell callback that walks the cell's
 * column and row leaf nodes up to the root into a PeriodStartEndCell, picks a period member by
 * direction, and writes a row or column sum formula.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.utils.LogFormatUtil;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * @description: 期初期末数据计算
 */
public class PeriodStartEndSummaryFormulaDataProcessAction extends FormulaProcessV3Action {
    private static final Log logger = LogFactory.getLog(PeriodStartEndSummaryFormulaDataProcessAction.class);

    /**
     * Wrapped action; when it is set and the template type is detail, execute runs it instead of
     * this class's own processing.
     */
    private FormulaProcessV3Action formulaProcessV3Action;

    /**
     * Period member id added for opening-direction subjects when no period comes from the column
     * tree: the first report period, or, with detail periods, the earliest-starting child of that
     * first period.
     */
    private Long periodStartCurrentMemberId;
    /**
     * Period member id added last for closing-direction subjects: the last report period, or, with
     * detail periods, the last member returned by getCurrentAllPeriodMembers.
     */
    private Long periodEndCurrentMemberId;
    // 按期初/期末方向，报表期间成员到实际取数期间成员的映射
    private Map<PeriodDirection, Map<Long, Long>> periodStartEndPeriodMemberMap;

    /**
     * Three-state override for needDisposeFormulaAndSummary: null defers to the template rules,
     * while TRUE or FALSE is returned as is.
     */
    private Boolean forceDisposeFormulaAndSummary = null;

    /**
     * Runs init at once, so the period ids and maps are filled before any execute call.
     */
    public PeriodStartEndSummaryFormulaDataProcessAction(FundPlanSystem system, ReportDataSource report) {
        super(system, report);
        init();
    }

    /**
     * Takes system and report from the given action and keeps that action as the fallback used by
     * execute.
     */
    public PeriodStartEndSummaryFormulaDataProcessAction(FormulaProcessV3Action formulaProcessV3Action) {
        this(formulaProcessV3Action.system, formulaProcessV3Action.report);
        this.formulaProcessV3Action = formulaProcessV3Action;
    }

    public Boolean getForceDisposeFormulaAndSummary() {
        return forceDisposeFormulaAndSummary;
    }

    public void setForceDisposeFormulaAndSummary(Boolean forceDisposeFormulaAndSummary) {
        this.forceDisposeFormulaAndSummary = forceDisposeFormulaAndSummary;
    }

    private void init() {
        if (shouldUseOther()) {
            logger.info("使用原公式处理器：{}", formulaProcessV3Action.getClass().getName());
            return;
        }
        logger.info("初始化期初期末处理对象.....");
        // Index 0 is read without a size check, so the report is expected to have at least one
        // period member.
        List<PeriodMember> reportPeriodMemberList = report.getPeriodMemberList();
        PeriodMember periodMember = reportPeriodMemberList.get(0);
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        // Without a detail period type, every direction maps each report period id to itself; for
        // example, periods 11 and 12 give {11→11, 12→12} for both opening and closing.
        if (Objects.isNull(reportPeriodType.getDetailPeriodType())) {
            // 非含明细期间，直接赋值即可
            periodEndCurrentMemberId = reportPeriodMemberList.get(reportPeriodMemberList.size() - 1).getId();
            periodStartCurrentMemberId = periodMember.getId();
            periodStartEndPeriodMemberMap = Arrays.stream(PeriodDirection.values())
                    .collect(Collectors.toMap(Function.identity(),
                            p -> reportPeriodMemberList.stream()
                                    .map(DimMember::getId)
                                    .collect(Collectors.toMap(Function.identity(), Function.identity()))));
            logger.info("当前报表不含明细期间：{}", periodStartEndPeriodMemberMap);
            return;
        }

        // Detail periods of the first report period, ordered by start date so index 0 is the
        // earliest and the last index the latest.
        List<PeriodMember> periodMemberList = periodMember.getChildren().stream()
                .map(PeriodMember.class::cast)
                .sorted(Comparator.comparing(PeriodMember::getStartDate))
                .collect(Collectors.toList());

        // An empty child list contradicts a period type that declares detail periods, so a
        // business exception names the system, the report period type and the period.
        if (EmptyUtil.isEmpty(periodMemberList)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("体系【%1$s】编报类型【%2$s】含明细期间，但期间【%3$s】无明细期间，请检查维度成员配置是否正确！", "PeriodStartEndSummaryFormulaDataProcessAction_0", "tmc-fpm-business", new Object[0]),
                    system.getName(),
                    reportPeriodType.getName(),
                    periodMember.getName()));
        }
        // The detail branch needs a Report for getCurrentAllPeriodMembers and
        // isRollContainsDetail; any other ReportDataSource fails this cast.
        Report currentReport = (Report) report;
        periodStartCurrentMemberId = periodMemberList.get(0).getId();
        List<PeriodMember> currentAllPeriodMembers = currentReport.getCurrentAllPeriodMembers();
        periodEndCurrentMemberId = currentAllPeriodMembers.get(currentAllPeriodMembers.size() - 1).getId();
        periodStartEndPeriodMemberMap = new HashMap<>(4);
        for (PeriodDirection periodDirection : PeriodDirection.values()) {
            // Each direction gets its own inner map; computeIfAbsent always creates it here
            // because the outer map starts empty.
            Map<Long, Long> periodMemberMap = periodStartEndPeriodMemberMap.computeIfAbsent(periodDirection, k -> new HashMap<>(2));
            // 期初期间取当前期间下起始日期最早的明细期间
            if (periodDirection.isBeginning()) {
                periodMemberMap.put(periodMember.getId(), periodStartCurrentMemberId);
            }
            // 期末期间取当前期间下起始日期最晚的明细期间
            if (periodDirection.isEnding()) {
                periodMemberMap.put(periodMember.getId(), periodMemberList.get(periodMemberList.size() - 1).getId());
            }
            // 其他的按顺序放置
            for (int i = 1; i < reportPeriodMemberList.size(); i++) {
                PeriodMember current = reportPeriodMemberList.get(i);
                // 如果当前周期含明细，则根据期初期末取对应的含明细节点
                if (currentReport.isRollContainsDetail()) {
                    List<PeriodMember> currentDetails = current.getChildren().stream()
                            .map(PeriodMember.class::cast)
                            .sorted(Comparator.comparing(PeriodMember::getStartDate))
                            .collect(Collectors.toList());
                    // Opening picks index 0 and every other direction picks the last child, so
                    // this expects each later period to have at least one child.
                    periodMemberMap.put(current.getId(), currentDetails.get(periodDirection.isBeginning() ? 0 : currentDetails.size() - 1).getId());
                } else {// 否则直接是当前
                    periodMemberMap.put(current.getId(), current.getId());
                }
            }
            logger.info("含明细期间：{}", periodStartEndPeriodMemberMap);
        }
    }


    @Override
    public void execute(ReportModel reportModel) {
        // With a wrapped action and a detail template, the whole run goes to that action, and none
        // of the overrides below take part.
        if (shouldUseOther()) {
            formulaProcessV3Action.execute(reportModel);
            return;
        }
        super.execute(reportModel);
    }

    @Override
    protected Set<Long> getPeriodStartEndSubjectIds() {
        ReportTemplate template = report.getTemplate();
        // For non-common templates, subject ids come from the scope of the template's first
        // SUBJECTS dimension. Each scoped member found in periodStartEndMap is replaced by the id
        // of its mapped AccountMember, and a template without a SUBJECTS dimension yields an empty
        // set.
        if (isCommonTemplate()) {
            logger.info("调用父类获取期初期末科目");
            return super.getPeriodStartEndSubjectIds();
        } else {
            Optional<TemplateDim> first = template.getAllTemplateDim().stream()
                    .filter(templateDim1 -> templateDim1.getDimType() == DimensionType.SUBJECTS).findFirst();
            if (!first.isPresent()) {
                logger.info("不存在科目维度");
                return Collections.emptySet();
            }
            TemplateDim templateDim = first.get();
            List<Long> memberScope = templateDim.getMemberScope();
            return memberScope.stream().filter(periodStartEndMap::containsKey)
                    .map(periodStartEndMap::get)
                    .filter(Objects::nonNull)
                    .map(DimMember::getId)
                    .collect(Collectors.toSet());
        }
    }

    private boolean isCommonTemplate() {
        ReportTemplate template = report.getTemplate();
        // Returns false for analysis or statistic use, for the detail template type, and for
        // summary use with no account settings; every other template follows the inherited subject
        // lookup.
        if (template.getTemplateUse() == TemplateUseType.ANALYSIS) {
            return false;
        }
        if (template.getTemplateUse() == TemplateUseType.STATISTIC) {
            return false;
        }
        if (template.getTemplateType() == TemplateType.DETAIL) {
            return false;
        }
        // 汇总模版且不存在科目设置时，不按普通模版处理
        if (template.getTemplateUse() == TemplateUseType.SUMMARY && EmptyUtil.isEmpty(template.getAccountSettings())) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean onlyNeedResetSummaryCell() {
        // Summary templates always return false; other templates use the inherited rule.
        if (report.getTemplate().getTemplateUse() == TemplateUseType.SUMMARY) {
            return false;
        }
        return super.onlyNeedResetSummaryCell();
    }

    @Override
    protected boolean needDisposeFormulaAndSummary() {
        // Order matters: a forced value set through setForceDisposeFormulaAndSummary beats the
        // summary-template rule, which beats the inherited rule.
        if (getForceDisposeFormulaAndSummary() != null) {
            return getForceDisposeFormulaAndSummary();
        }
        if (report.getTemplate().getTemplateUse() == TemplateUseType.SUMMARY) {
            return false;
        }
        return super.needDisposeFormulaAndSummary();
    }


    @Override
    protected void processSetProcessPeriodStartEndForReferencePeriodIfNeed(ReportCalcModel reportCalcModel, Consumer<CalcValColQueryIndex> callBack) {
        // Summary templates skip the inherited reference-period handling, so callBack is never
        // invoked for them.
        if (report.getTemplate().getTemplateUse() == TemplateUseType.SUMMARY) {
            return;
        }
        super.processSetProcessPeriodStartEndForReferencePeriodIfNeed(reportCalcModel, callBack);
    }

    private boolean shouldUseOther() {
        // True only when a wrapped action exists and the template type is detail.
        if (Objects.isNull(formulaProcessV3Action)) {
            return false;
        }
        ReportTemplate template = report.getTemplate();
        if (template.getTemplateType().isDetail()) {
            return true;
        }
        return false;
    }

    @Override
    protected Consumer<ReportCalcVal> getResetConsumer(ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex) {
        // The three lookup maps are built once per call and shared by every cell the consumer
        // visits. Leaf nodes are keyed by column or row index, keeping the first on a clash. Cells
        // are keyed as "row_col", so row 4, column 7 gives "4_7", and Collectors.toMap throws
        // IllegalStateException if two cells share a key.
        Map<Integer, ReportCalcValTreeNode> leafColDimMap = reportCalcModel.getColTree().getLeafList().stream()
                .collect(Collectors.toMap(ReportCalcValTreeNode::getCol, Function.identity(), (a, b) -> a));
        Map<Integer, ReportCalcValTreeNode> leafRowDimMap = reportCalcModel.getRowTree().getLeafList().stream()
                .collect(Collectors.toMap(ReportCalcValTreeNode::getRow, Function.identity(), (a, b) -> a));
        Map<String, ReportCalcVal> reportCalcValMap =
                reportCalcModel.getDataValList().stream().collect(Collectors.toMap(rcv -> String.join("_", String.valueOf(rcv.getRow()), String.valueOf(rcv.getCol())), Function.identity()));
        return reportCalcVal -> {
            int col = reportCalcVal.getCol();
            int row = reportCalcVal.getRow();
            ReportCalcValTreeNode colLeafDimNode = leafColDimMap.get(col);
            ReportCalcValTreeNode rowLeafDimNode = leafRowDimMap.get(row);
            // A cell whose row or column has no leaf node cannot be placed in the trees, so it
            // becomes a text cell showing "--" with no value or formula.
            if (Objects.isNull(colLeafDimNode) || Objects.isNull(rowLeafDimNode)) {
                logger.info("行：{}，列：{} 列维叶子节点或行维叶子节点为空", row, col);
                reportCalcVal.setValue(null);
                reportCalcVal.setDisplayVal("--");
                reportCalcVal.getValueType().setReportCellType(ReportCellType.TEXT);
                reportCalcVal.setFormula(null);
                return;
            }
            // processRowSummary runs first and processColSummary returns early for row subtotals,
            // so these two calls give a cell at most one formula.
            PeriodStartEndCell periodStartEndCell = getPeriodStartEndCell(reportCalcModel, colLeafDimNode, rowLeafDimNode, reportCalcVal);
            processRowSummary(reportCalcValMap, periodStartEndCell);
            processColSummary(reportCalcValMap, periodStartEndCell, queryIndex);
        };
    }

    private void processColSummary(Map<String, ReportCalcVal> reportCalcValMap, PeriodStartEndCell periodStartEndCell, CalcValColQueryIndex queryIndex) {
        // 列汇总
        // 行汇总的已经填充过了
        if (periodStartEndCell.isRowSummary()) {
            return;
        }
        if (!periodStartEndCell.isColSummary()) {
            return;
        }
        ReportCalcVal reportCalcVal = periodStartEndCell.getCurrentLittleSumCell();
        ReportCalcModel reportCalcModel = periodStartEndCell.getReportCalcModel();
        // A nested subtotal occupying one column sums the cells of the same row across its upper
        // node's span. IntStream.range excludes getColEnd, so an upper node from column 3 to 6 on
        // row 2 reads keys "2_3", "2_4" and "2_5". Keys with no cell are dropped.
        if (periodStartEndCell.isMultiSummary() && periodStartEndCell.getCurrentColLittleSummaryNode().getColSpan() == 1) {
            List<ReportCalcVal> reportCalcValList = IntStream
                    .range(periodStartEndCell.getColDirectUpperNode().getCol(), periodStartEndCell.getColDirectUpperNode().getColEnd())
                    .mapToObj(i -> String.join("_", String.valueOf(periodStartEndCell.getRow()), String.valueOf(i)))
                    .map(reportCalcValMap::get)
                    .filter(Objects::nonNull).collect(Collectors.toList());
            Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, reportCalcValList);
            reportCalcVal.setFormula(getSumFormula(reportCalcVal, reportCalcValList, currencyInfoMap));
            return;
        }
        // Otherwise the cells to sum are those the query index returns for the combination built
        // in getPeriodStartEndCell, which may include the period member chosen by direction.
        DimensionInfoBean dimensionInfoBean = periodStartEndCell.getDimensionInfoBean();
        List<ReportCalcVal> list = queryIndex.findList(dimensionInfoBean);
        Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, list);
        reportCalcVal.setFormula(getSumFormula(reportCalcVal, list, currencyInfoMap));
    }


    /**
     * 处理行汇总
     */
    private void processRowSummary(Map<String, ReportCalcVal> reportCalcValMap, PeriodStartEndCell periodStartEndCell) {
        // Sums the cells in the same column across the rows spanned by the row subtotal's direct
        // upper node, end row excluded, looked up by "row_col" key; absent keys are skipped.
        if (!periodStartEndCell.isRowSummary()) {
            return;
        }
        if (periodStartEndCell.isRowMultiSummary()) {
            // TODO 这种情况暂时不考虑
        }
        List<ReportCalcVal> reportCalcValList = IntStream
                .range(periodStartEndCell.getRowDirectUpperNode().getRow(), periodStartEndCell.getRowDirectUpperNode().getRowEnd())
                .mapToObj(i -> String.join("_", String.valueOf(i), String.valueOf(periodStartEndCell.getCol())))
                .map(reportCalcValMap::get)
                .filter(Objects::nonNull).collect(Collectors.toList());
        Map<String, Object> currencyInfoMap = getCurrencyInfoMap(periodStartEndCell.getReportCalcModel(), reportCalcValList);
        ReportCalcVal reportCalcVal = periodStartEndCell.getCurrentLittleSumCell();
        reportCalcVal.setFormula(getSumFormula(reportCalcVal, reportCalcValList, currencyInfoMap));
    }

    private PeriodStartEndCell getPeriodStartEndCell(ReportCalcModel reportCalcModel, ReportCalcValTreeNode colLeafDimNode, ReportCalcValTreeNode rowLeafDimNode, ReportCalcVal currentLittleSumCell) {
        // Both axes are filled before any period is added, because the subject member id comes
        // only from the row walk. Row subtotals and cells that are not column subtotals return
        // with the plain combination; column subtotals may also get a period member for opening or
        // closing subjects.
        PeriodStartEndCell periodStartEndCell = new PeriodStartEndCell(reportCalcModel, currentLittleSumCell);
        // 填充行列维度信息
        fillPeriodStartEndCellColInfo(periodStartEndCell, colLeafDimNode);
        fillPeriodStartEndCellRowInfo(periodStartEndCell, rowLeafDimNode);

        if (periodStartEndCell.isRowSummary()) {
            logger.info("行小计，直接返回");
            return periodStartEndCell;
        }
        if (!periodStartEndCell.isColSummary()) {
            logger.info("不是列小计，直接返回");
            return periodStartEndCell;
        }
        // A grand total, or a nested subtotal whose column path already names a period member,
        // takes its period from the report-level start and end members.
        if (periodStartEndCell.isTotalSummary()) {
            logger.info("合计下的单元格，填充未维度组合添加期初期末科目");
            addPeriodStartEndDimensionForCurrentReportPeriodIfNeed(periodStartEndCell);
            return periodStartEndCell;
        }
        if (periodStartEndCell.isMultiSummary() && periodStartEndCell.isOriginalDimensionInfoContainsPeriod()) {
            addPeriodStartEndDimensionForCurrentReportPeriodIfNeed(periodStartEndCell);
            return periodStartEndCell;
        }
        // When the subtotal node belongs to a period dimension and its upper node has the same
        // dimension, the period comes from the upper node's children instead of the report.
        ReportCalcValTreeNode periodNode = periodStartEndCell.getCurrentColLittleSummaryNode();
        Dimension dimension = getDimensionFromNode(periodNode);
        if (dimension != null && dimension.getDimType().isPeriodDim()) {
            ReportCalcValTreeNode colDirectUpperNode = periodStartEndCell.getColDirectUpperNode();
            Dimension upperNodeDim = getDimensionFromNode(colDirectUpperNode);
            if (Objects.nonNull(upperNodeDim) && Objects.equals(upperNodeDim.getId(), dimension.getId())) {
                addPeriodStartEndDimensionIfNeed(periodStartEndCell, colDirectUpperNode);
                return periodStartEndCell;
            }
            addPeriodStartEndDimensionForCurrentReportPeriodIfNeed(periodStartEndCell);
            return periodStartEndCell;
        }
        // Any other column subtotal falls back to the report-level period.
        addPeriodStartEndDimensionForCurrentReportPeriodIfNeed(periodStartEndCell);
        return periodStartEndCell;
    }

    private void addPeriodStartEndDimensionForCurrentReportPeriodIfNeed(PeriodStartEndCell periodStartEndCell) {
        // Subjects missing from periodStartEndMap have no opening or closing direction and leave
        // the combination unchanged.
        AccountMember accountMember = periodStartEndMap.get(periodStartEndCell.getSubjectMemberId());
        if (Objects.isNull(accountMember)) {
            return;
        }
        ReportCalcValTreeNode skipPeriodNode = periodStartEndCell.getSkipPeriodNode();
        // A skipped period node on the column path takes priority: its value is looked up in the
        // map for the subject's direction, with 0L when either the direction or that period is
        // unmapped.
        if (Objects.nonNull(skipPeriodNode)) {
            periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId,
                    periodStartEndPeriodMemberMap.getOrDefault(accountMember.getPeriodDirection(), Collections.emptyMap()).
                            getOrDefault(skipPeriodNode.getValue(), 0L));
            return;
        }
        // 期初，取当前期间的起始成员
        if (accountMember.getPeriodDirection().isBeginning()) {
            periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId, periodStartCurrentMemberId);
        }
        // 期末
        if (!accountMember.getPeriodDirection().isEnding()) {
            return;
        }
        // For closing subjects, the walk climbs from the column subtotal node to the first
        // ancestor in the period dimension. When no subtotal node was recorded, as for a level-one
        // grand total alone, temp starts null and only periodEndCurrentMemberId is added. That id
        // is added after any sibling-derived member in every closing case.
        ReportCalcValTreeNode currentColLittleSummaryNode = periodStartEndCell.getCurrentColLittleSummaryNode();
        ReportCalcValTreeNode temp = currentColLittleSummaryNode;
        ReportCalcValTreeNode periodNode = null;
        // 用来标记是否下钻了期间维度
        boolean summaryDownPeriod = false;
        while (temp != null) {
            if (Objects.equals(periodDimensionId, temp.getCalcVal().getDimensionId())) {
                periodNode = temp;
                summaryDownPeriod = true;
                break;
            }
            temp = temp.getParent();
        }
        // 下钻了期间维度时，取同级非小计节点中最后一个成员
        if (summaryDownPeriod) {
            List<ReportCalcValTreeNode> brothers = new ArrayList<>(1);
            // With detail periods, the last non-subtotal sibling of the period node is taken as
            // the latest period, and its non-subtotal children become the candidates; otherwise
            // the non-subtotal siblings themselves are the candidates.
            if (report.getReportPeriodType().getDetailPeriodType() != null) {
                List<ReportCalcValTreeNode> parentPeriods = periodNode.getParent().getChildren().stream()
                        .filter(node -> !node.isSummary())
                        .collect(Collectors.toList());
                ReportCalcValTreeNode parentPeriod = parentPeriods.get(parentPeriods.size() - 1);
                List<ReportCalcValTreeNode> children = parentPeriod.getChildren();
                if (!CollectionUtils.isEmpty(children)) {
                    brothers = children.stream().filter(node -> !node.isSummary()).collect(Collectors.toList());
                }
            } else {
                brothers = periodNode.getParent().getChildren().stream()
                        .filter(node -> !node.isSummary())
                        .collect(Collectors.toList());
            }
            if (!CollectionUtils.isEmpty(brothers)) {
                // The last candidate's calc value is cast to Long, so period values in the tree
                // are expected to be Long ids.
                Long maxBrother = (Long) brothers.get(brothers.size() - 1).getCalcVal().getValue();
                periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId, maxBrother);
            }
        }
        // 添加末期间
        periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId, periodEndCurrentMemberId);
    }

    private void addPeriodStartEndDimensionIfNeed(PeriodStartEndCell periodStartEndCell, ReportCalcValTreeNode colDirectUpperNode) {
        // Uses the upper node's own children as the period range. Opening takes the first child as
        // it is, and closing scans backward past subtotal children to the last ordinary one.
        AccountMember accountMember = periodStartEndMap.get(periodStartEndCell.getSubjectMemberId());
        if (Objects.isNull(accountMember)) {
            return;
        }
        if (accountMember.getPeriodDirection().isBeginning()) {
            ReportCalcValTreeNode treeNode = colDirectUpperNode.getChildren().get(0);
            periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId, treeNode.getValue());
        }
        if (accountMember.getPeriodDirection().isEnding()) {
            List<ReportCalcValTreeNode> children = colDirectUpperNode.getChildren();
            int index = children.size() - 1;
            ReportCalcValTreeNode lastNode = null;
            // lastNode stays null only when the child list is empty; otherwise it holds the last
            // node the scan read.
            while (index >= 0 && (lastNode = children.get(index)).isSummary()) {
                index--;
            }
            if (lastNode == null) {
                return;
            }
            periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId, lastNode.getCalcVal().getValue());
        }
    }


    /**
     * 填充行维度信息
     */
    private void fillPeriodStartEndCellRowInfo(PeriodStartEndCell periodStartEndCell, ReportCalcValTreeNode leafDimNode) {
        // Climbs from the row leaf up to, but not including, the root. Each subject-dimension node
        // overwrites subjectMemberId, so the one nearest the root wins. Ordinary nodes add their
        // member to the combination, the subtotal node nearest the leaf becomes the row subtotal
        // node, and more than one subtotal marks a multi-level row subtotal.
        DimensionInfoBean dimensionInfoBean = periodStartEndCell.getDimensionInfoBean();
        ReportCalcValTreeNode currentLeafDimNode = leafDimNode;
        int summaryCount = 0;
        while (currentLeafDimNode != null && currentLeafDimNode.getParent() != null) {
            Long dimensionId = currentLeafDimNode.getCalcVal().getDimensionId();
            // 添加行科目
            Dimension subjectDim = system.getMainDimensionByDimensionId(dimensionId);
            if (Objects.nonNull(subjectDim) && subjectDim.getDimType().isSubjectDim()) {
                // 关键信息，存储行科目
                periodStartEndCell.setSubjectMemberId(currentLeafDimNode.getCalcVal().getValue());
            }
            if (!currentLeafDimNode.isSkipVal() && !currentLeafDimNode.isSummary()) {
                dimensionInfoBean.addDimensionInfo(dimensionId, currentLeafDimNode.getValue());
            }
            if (currentLeafDimNode.isSummary()) {
                summaryCount++;
                periodStartEndCell.setRowSummary(true);
                // 一个轴向只赋值一次
                if (Objects.isNull(periodStartEndCell.getCurrentRowLittleSummaryNode())) {
                    fillDimensionInfo(periodStartEndCell, currentLeafDimNode, false);
                }
            }
            currentLeafDimNode = currentLeafDimNode.getParent();
        }
        periodStartEndCell.setRowMultiSummary(summaryCount > 1);
    }

    /**
     * 填充列维度信息
     */
    private void fillPeriodStartEndCellColInfo(PeriodStartEndCell periodStartEndCell, ReportCalcValTreeNode leafDimNode) {
        // Same upward walk for columns, with three differences: only subtotal nodes deeper than
        // level one count as column subtotals, a level-one total node marks a grand total, and
        // skipped nodes are collected. Example: a leaf under a level-two subtotal under a
        // level-one total counts two and sets multiSummary.
        DimensionInfoBean dimensionInfoBean = periodStartEndCell.getDimensionInfoBean();
        ReportCalcValTreeNode currentLeafDimNode = leafDimNode;
        Set<ReportCalcValTreeNode> skipNode = new HashSet<>(4);
        int summaryCount = 0;
        while (currentLeafDimNode != null && currentLeafDimNode.getParent() != null) {
            Long dimensionId = currentLeafDimNode.getCalcVal().getDimensionId();
            if (!currentLeafDimNode.isSkipVal() && !currentLeafDimNode.isSummary()) {
                dimensionInfoBean.addDimensionInfo(dimensionId, currentLeafDimNode.getValue());
                // Records that the column path itself names a period member, which
                // getPeriodStartEndCell checks for nested subtotals.
                if (Objects.equals(dimensionId, periodDimensionId)) {
                    periodStartEndCell.setOriginalDimensionInfoContainsPeriod(true);
                }
            }
            if (currentLeafDimNode.isSkipVal()) {
                skipNode.add(currentLeafDimNode);
            }
            if (currentLeafDimNode.isSummary() && currentLeafDimNode.getDimLevel() > 1) {
                summaryCount++;
                periodStartEndCell.setColSummary(true);
                // 一个轴向只赋值一次
                if (Objects.isNull(periodStartEndCell.getCurrentColLittleSummaryNode())) {
                    fillDimensionInfo(periodStartEndCell, currentLeafDimNode, true);
                }
            }
            if (currentLeafDimNode.isTotalSummary() && currentLeafDimNode.getDimLevel() == 1) {
                periodStartEndCell.setTotalSummary(true);
                periodStartEndCell.setColSummary(true);
                summaryCount++;
                periodStartEndCell.setTotalSummaryNode(currentLeafDimNode);
            }
            currentLeafDimNode = currentLeafDimNode.getParent();
        }
        // A skipped period node is kept only when no ordinary period member reached the
        // combination; if several exist, which one the HashSet stream yields first is unspecified.
        Optional<ReportCalcValTreeNode> periodSkipNode = skipNode.stream().
                filter(node -> Objects.equals(node.getCalcVal().getDimensionId(), periodDimensionId))
                .findFirst();
        if (periodSkipNode.isPresent() && !dimensionInfoBean.getDimensionIdList().contains(periodDimensionId)) {
            periodStartEndCell.setSkipPeriodNode(periodSkipNode.get());
        }
        periodStartEndCell.setMultiSummary(summaryCount > 1);
    }

    private void fillDimensionInfo(PeriodStartEndCell periodStartEndCell, ReportCalcValTreeNode currentLeafDimNode, boolean isCol) {
        // The upper node is set only when the subtotal's parent is not the root, so a subtotal
        // directly under the root leaves it null.
        if (isCol) {
            periodStartEndCell.setCurrentColLittleSummaryNode(currentLeafDimNode);
        } else {
            periodStartEndCell.setCurrentRowLittleSummaryNode(currentLeafDimNode);
        }
        ReportCalcValTreeNode parent = currentLeafDimNode.getParent();
        if (Objects.nonNull(parent) && Objects.nonNull(parent.getParent())) {
            if (isCol) {
                periodStartEndCell.setColDirectUpperNode(parent);
            } else {
                periodStartEndCell.setRowDirectUpperNode(parent);
            }
        }
    }

    /**
     * 通过节点的维度Id获得维度
     */
    private Dimension getDimensionFromNode(ReportCalcValTreeNode node) {
        // Null-safe for the node; otherwise the dimension is resolved through the system by the
        // node's dimension id.
        if (node == null) {
            return null;
        }
        Long dimensionId = node.getCalcVal().getDimensionId();
        return system.getMainDimensionByDimensionId(dimensionId);
    }


    /**
     * Per-cell working state, built fresh for each visited cell: the dimension combination being
     * assembled and what the column and row walks found. It is an inner class so toString can
     * format dimensions with the outer system.
     */
    class PeriodStartEndCell {
        /**
         * 维度组合
         */
        private DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
        /**
         * 直接上层维度节点
         */
        private ReportCalcValTreeNode rowDirectUpperNode;
        /**
         * Parent of the column subtotal node, whose column span bounds the single-column nested
         * sum.
         */
        private ReportCalcValTreeNode colDirectUpperNode;
        /**
         * Set by a level-one total node on the column path.
         */
        private boolean totalSummary;
        private boolean colSummary;
        private boolean rowSummary;
        /**
         * More than one subtotal or total node on the column path.
         */
        private boolean multiSummary;
        private boolean rowMultiSummary;
        private int row;
        private int col;
        /**
         * Subtotal node nearest the leaf on each axis; fillDimensionInfo sets it once per axis.
         */
        private ReportCalcValTreeNode currentColLittleSummaryNode;
        private ReportCalcValTreeNode currentRowLittleSummaryNode;
        private ReportCalcValTreeNode totalSummaryNode;
        private boolean originalDimensionInfoContainsPeriod;
        /**
         * A skipped column node of the period dimension, set only when no period member was added
         * by the column walk.
         */
        private ReportCalcValTreeNode skipPeriodNode;
        /**
         * Subject member from the row path, kept as the raw calc value because it is used directly
         * as the periodStartEndMap key.
         */
        private Object subjectMemberId;
        private ReportCalcVal currentLittleSumCell;
        private ReportCalcModel reportCalcModel;

        /**
         * Seeds the combination with every page dimension value before the column and row walks
         * add theirs, treating a null page list as empty.
         */
        public PeriodStartEndCell(ReportCalcModel reportCalcModel, ReportCalcVal currentLittleSumCell) {
            this.currentLittleSumCell = currentLittleSumCell;
            this.row = currentLittleSumCell.getRow();
            this.col = currentLittleSumCell.getCol();
            this.reportCalcModel = reportCalcModel;
            List<ReportCalcVal> pageDimValList = reportCalcModel.getPageDimValList();
            Optional.ofNullable(pageDimValList)
                    .orElseGet(Collections::emptyList)
                    .forEach(rcv -> getDimensionInfoBean().addDimensionInfo(rcv.getDimensionId(), rcv.getValue()));
        }

        public DimensionInfoBean getDimensionInfoBean() {
            return dimensionInfoBean;
        }

        public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
            this.dimensionInfoBean = dimensionInfoBean;
        }

        public ReportCalcValTreeNode getRowDirectUpperNode() {
            return rowDirectUpperNode;
        }

        public void setRowDirectUpperNode(ReportCalcValTreeNode rowDirectUpperNode) {
            this.rowDirectUpperNode = rowDirectUpperNode;
        }

        public ReportCalcValTreeNode getColDirectUpperNode() {
            return colDirectUpperNode;
        }

        public void setColDirectUpperNode(ReportCalcValTreeNode colDirectUpperNode) {
            this.colDirectUpperNode = colDirectUpperNode;
        }

        public boolean isTotalSummary() {
            return totalSummary;
        }

        public void setTotalSummary(boolean totalSummary) {
            this.totalSummary = totalSummary;
        }

        public boolean isColSummary() {
            return colSummary;
        }

        public void setColSummary(boolean colSummary) {
            this.colSummary = colSummary;
        }

        public boolean isRowSummary() {
            return rowSummary;
        }

        public void setRowSummary(boolean rowSummary) {
            this.rowSummary = rowSummary;
        }

        public boolean isMultiSummary() {
            return multiSummary;
        }

        public void setMultiSummary(boolean multiSummary) {
            this.multiSummary = multiSummary;
        }

        public int getRow() {
            return row;
        }

        public void setRow(int row) {
            this.row = row;
        }

        public int getCol() {
            return col;
        }

        public void setCol(int col) {
            this.col = col;
        }

        public ReportCalcValTreeNode getCurrentColLittleSummaryNode() {
            return currentColLittleSummaryNode;
        }

        public void setCurrentColLittleSummaryNode(ReportCalcValTreeNode currentColLittleSummaryNode) {
            this.currentColLittleSummaryNode = currentColLittleSummaryNode;
        }

        public ReportCalcValTreeNode getCurrentRowLittleSummaryNode() {
            return currentRowLittleSummaryNode;
        }

        public void setCurrentRowLittleSummaryNode(ReportCalcValTreeNode currentRowLittleSummaryNode) {
            this.currentRowLittleSummaryNode = currentRowLittleSummaryNode;
        }

        public ReportCalcValTreeNode getTotalSummaryNode() {
            return totalSummaryNode;
        }

        public void setTotalSummaryNode(ReportCalcValTreeNode totalSummaryNode) {
            // Setting the node also turns on totalSummary, so the two never disagree.
            this.totalSummaryNode = totalSummaryNode;
            this.totalSummary = true;
        }

        public Object getSubjectMemberId() {
            return subjectMemberId;
        }

        public void setSubjectMemberId(Object subjectMemberId) {
            this.subjectMemberId = subjectMemberId;
        }

        public boolean isRowMultiSummary() {
            return rowMultiSummary;
        }

        public void setRowMultiSummary(boolean rowMultiSummary) {
            this.rowMultiSummary = rowMultiSummary;
        }

        public ReportCalcVal getCurrentLittleSumCell() {
            return currentLittleSumCell;
        }

        public void setCurrentLittleSumCell(ReportCalcVal currentLittleSumCell) {
            this.currentLittleSumCell = currentLittleSumCell;
        }

        public ReportCalcModel getReportCalcModel() {
            return reportCalcModel;
        }

        public void setReportCalcModel(ReportCalcModel reportCalcModel) {
            this.reportCalcModel = reportCalcModel;
        }

        public boolean isOriginalDimensionInfoContainsPeriod() {
            return originalDimensionInfoContainsPeriod;
        }

        public void setOriginalDimensionInfoContainsPeriod(boolean originalDimensionInfoContainsPeriod) {
            this.originalDimensionInfoContainsPeriod = originalDimensionInfoContainsPeriod;
        }

        public ReportCalcValTreeNode getSkipPeriodNode() {
            return skipPeriodNode;
        }

        public void setSkipPeriodNode(ReportCalcValTreeNode skipPeriodNode) {
            this.skipPeriodNode = skipPeriodNode;
        }


        /**
         * Logs the cell position and the formatted dimension combination.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            return sb.append("PeriodStartEndCell: ").append("row：").append(row).append("col:").append(col).append("\n")
                    .append("dimensionInfo: ").append(LogFormatUtil.formatDimensionBeanInfo(dimensionInfoBean, system))
                    .append("\n")
                    .toString();
        }
    }

}

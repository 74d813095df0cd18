/*
 * Builds SUM formulas for the subtotal cells of a multi-level summary report, including subtotals
 * along the organization dimension. For each calc model, execute calls process. process splits the
 * non-reference data cells into subtotal cells and plain source cells, and indexes each group into
 * the summaryIndex and dataIndex fields. It then lets the inherited processSummary handle the
 * non-total subtotals. processOrgSummary then reduces the template's organization scope to its top
 * members. Through processSummaryByLocation and findSourceDataList, it sets each matched
 * subtotal's formula to a SUM over cells found in one of the two indexes. The two index fields
 * hold state for the model being processed, so process must rebuild them before the organization
 * pass reads them.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class MultiSumFormulaProcessAction extends FormulaProcessV3Action {

    private final static Log logger = LogFactory.getLog(MultiSumFormulaProcessAction.class);

    /**
     * Index over the current model's non-summary, non-reference data cells. process rebuilds it
     * for each model and findSourceDataList reads it.
     */
    private CalcValColQueryIndex dataIndex;

    /**
     * Index over the current model's subtotal cells. It is used instead of dataIndex when a
     * subtotal stacks on another subtotal.
     */
    private CalcValColQueryIndex summaryIndex;

    private Dimension orgDimension;

    /**
     * Organization members by id; when two members share an id, the first one is kept.
     */
    private Map<Long, DimMember> orgMemberMap;

    public MultiSumFormulaProcessAction(FundPlanSystem system, ReportDataSource report) {
        super(system, report);
        // Takes the first main dimension whose type is an organization dimension; get() throws
        // NoSuchElementException when the system has none.
        this.orgDimension = system.getMainDimList()
                .stream()
                .filter(dimension -> dimension.getDimType().isOrgDim())
                .findFirst()
                .get();
        this.orgMemberMap = this.orgDimension.getAllDimMemberList()
                .stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
    }

    @Override
    public void execute(ReportModel reportModel) {

        logger.info("MultiSumFormulaProcessAction start :体系【{}】，查询到的数据量：{}", system.getName(), report.getReportDataList().size());
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        if (EmptyUtil.isEmpty(reportCalcModelList)) {
            return;
        }

        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            process(reportCalcModel);
        }

        logger.info("MultiSumFormulaProcessAction end ");
    }

    private void process(ReportCalcModel reportCalcModel) {

        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        if (EmptyUtil.isEmpty(dataValList)) {
            return;
        }

        // 需要计算公式的小计单元格 非引用、非合计行
        List<ReportCalcVal> summaryDataList = dataValList.stream()
                .filter(ReportCalcVal::isDataCell)
                .filter(reportCalcVal -> !reportCalcVal.isReferenceCell())
                .filter(ReportCalcVal::isSummary)
                .filter(reportCalcVal -> !reportCalcVal.isTotalSummary())
                .collect(Collectors.toList());

        // With no subtotal cells, neither index is built and the organization pass is skipped as
        // well.
        if (EmptyUtil.isEmpty(summaryDataList)) {
            logger.info("不存需要处理的小计单元格");
            return;
        }
        // 创建公式时查询用的入参
        List<CalcValColRowInfo> summaryInfoList = summaryDataList.stream()
                .map(CalcValColRowInfo::new)
                .collect(Collectors.toList());
        // 根据入参构造用于查找公式数据的索引
        summaryIndex = build(summaryInfoList, reportCalcModel);

        // 引用源单元格 非引用、非（普通）小计
        List<CalcValColRowInfo> calcValColRowInfoList = dataValList.stream()
                .filter(ReportCalcVal::isDataCell)
                .filter(reportCalcVal -> !reportCalcVal.isReferenceCell())
                .filter(reportCalcVal -> !reportCalcVal.isSummary())
                .map(CalcValColRowInfo::new)
                .collect(Collectors.toList());
        dataIndex = build(calcValColRowInfoList, reportCalcModel);
        // processSummary sets formulas from dataIndex first. processOrgSummary runs afterwards and
        // calls setFormula again for the cells it matches, so its formula is the one left on those
        // cells.
        processSummary(reportCalcModel, summaryDataList, this.dataIndex, reportCalcVal -> !reportCalcVal.isTotalSummary(), null);
        processOrgSummary(reportCalcModel, summaryDataList);
    }

    private void processOrgSummary(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList) {
        ReportTemplate template = report.getTemplate();
        Optional<TemplateDim> findOrgDim = template.getAllTemplateDim()
                .stream()
                .filter(td -> td.getDimType() == DimensionType.ORG)
                .findFirst();
        if (!findOrgDim.isPresent()) {
            return;
        }
        TemplateDim orgTemplateDim = findOrgDim.get();
        // Organization subtotals are built only when the organization dimension lies on the row or
        // column axis; a page location ends processing here.
        if (orgTemplateDim.getLocation() == DimLocation.PAGE) {
            return;
        }
        List<Long> memberScope = orgTemplateDim.getMemberScope();
        List<Object> topOrgList = new ArrayList<>(memberScope.size());
        // 顶层组织（去掉模板上成员范围里的下级）
        for (Long memberId : memberScope) {
            // Walks every ancestor and keeps the highest one that is also in the scope. For
            // example, scope {A, B, C} with C under B under A gives A for all three, so topOrgList
            // ends as [A]. A member with no ancestor in the scope stays itself.
            DimMember member = this.orgMemberMap.get(memberId);
            DimMember parent = member.getParent();
            DimMember curr = member;
            while (parent != null) {
                if (memberScope.contains(parent.getId())) {
                    curr = parent;
                }
                parent = parent.getParent();
            }
            // Several scope members can resolve to the same top member, so each id is added only
            // once.
            if (!topOrgList.contains(curr.getId())) {
                topOrgList.add(curr.getId());
            }
        }
        processSummaryByLocation(reportCalcModel, orgTemplateDim, summaryDataList, topOrgList);
    }

    private void processSummaryByLocation(ReportCalcModel reportCalcModel, TemplateDim orgTemplateDim, List<ReportCalcVal> summaryDataList, List<Object> topOrgList) {
        // Any location other than column uses the row tree; page was already excluded by the
        // caller.
        boolean isColSummary = orgTemplateDim.getLocation() == DimLocation.COL;
        ReportCalcTree reportCalcTree = isColSummary ? reportCalcModel.getColTree() : reportCalcModel.getRowTree();
        ReportCalcValTreeNode root = reportCalcTree.getRoot();
        // Collected once per model and shared by every subtotal cell in the loop below.
        List<ReportCalcValTreeNode> orgSummaryNodeList = getAllOrgSummaryChildren(root);
        for (ReportCalcVal currentCell : summaryDataList) {
            ReportCalcValTreeNode orgSummaryNode = getOrgSummaryNode(orgSummaryNodeList, currentCell, isColSummary);
            // Subtotal cells not covered by any organization subtotal node keep the formula set by
            // the earlier pass.
            if (orgSummaryNode == null) {
                continue;
            }
            List<ReportCalcVal> result = findSourceDataList(currentCell, reportCalcModel, orgSummaryNode, isColSummary, topOrgList);
            // 找到所有引用的货币字段
            Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, result);
            // 合并SUM公式
            currentCell.setFormula(getSumFormula(currentCell, result, currencyInfoMap));

            // Percent cells get extra handling on the same source cells after their SUM formula is
            // set.
            if (currentCell.getValueType().getReportCellType() == ReportCellType.PERCENT) {
                handlePercentVal(currentCell, result);
            }
        }

    }

    private List<ReportCalcVal> findSourceDataList(ReportCalcVal currentCell, ReportCalcModel reportCalcModel, ReportCalcValTreeNode orgSummaryNode, boolean isColSummary, List<Object> topOrgList) {
        Set<Integer> rowLittleSumIndex = new HashSet<>(128);
        Set<Integer> colLittleSumIndex = new HashSet<>(128);
        // Filled by the inherited fillRowAndColIndex; a cell whose row and column are both in
        // these sets counts as a stacked subtotal.
        fillRowAndColIndex(rowLittleSumIndex, colLittleSumIndex, reportCalcModel, null);
        int col = currentCell.getCol();
        int row = currentCell.getRow();
        DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(col, row);
        filterNullIfNeed(dimensionInfo);
        // 当前是否为叠加小计（当前单元格或父组织行也是小计）
        boolean superpositionSummary = isParentSummary(orgSummaryNode) || ((rowLittleSumIndex.contains(row) && colLittleSumIndex.contains(col)));
        // A stacked subtotal sums other subtotal cells from summaryIndex; otherwise the sum runs
        // over plain cells from dataIndex.
        ReportDataIndexQueryMap<String> indexQueryMap = superpositionSummary ? summaryIndex.getIndexQueryMap() : dataIndex.getIndexQueryMap();
        Map<String, ReportCalcVal> dataMap = superpositionSummary ? summaryIndex.getDataMap() : dataIndex.getDataMap();
        List<String> list = indexQueryMap.findList(dimensionInfo);
        if (EmptyUtil.isEmpty(list)) {
            return Collections.emptyList();
        }
        // Keys are de-duplicated before lookup so a repeated key adds its cell only once, and keys
        // with no cell in the map are dropped.
        List<ReportCalcVal> result = list.stream()
                .distinct()
                .map(dataMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // 不可求自身
        result.removeIf(reportCalcVal -> reportCalcVal.getRow() == row && reportCalcVal.getCol() == col);
        // 只在当前列上取数据（列组织小计则只在当前行上取数据）
        result.removeIf(reportCalcVal -> isColSummary ? reportCalcVal.getRow() != row : reportCalcVal.getCol() != col);
        if (isColSummary) {
            // 如果是列组织小计，只有一条子，且父是小计，则取消单条子小计
            boolean onlyOneChild = orgSummaryNode.getChildren() == null || orgSummaryNode.getChildren().size() <= 1;
            // A column organization subtotal with at most one child under a summary parent keeps
            // every remaining cell on its row and skips the top-organization filter. Every other
            // case keeps only cells of top organizations.
            if (onlyOneChild && orgSummaryNode.getParent() != null && orgSummaryNode.getParent().isSummary()) {
                return result;
            } else {
                removeNotTopOrgData(result, reportCalcModel, topOrgList);
            }
        } else {
            removeNotTopOrgData(result, reportCalcModel, topOrgList);
        }
        return result;
    }

    private void removeNotTopOrgData(List<ReportCalcVal> result, ReportCalcModel reportCalcModel, List<Object> topOrgList) {
        // 去掉非最顶层组织的明细数据
        for (int i = result.size() - 1; i >= 0; i--) {
            // Iterates backwards so that removing a cell does not shift the cells not yet checked.
            ReportCalcVal sourceCell = result.get(i);
            DimensionInfoBean sourceDimensionInfo = reportCalcModel.getDimensionInfo(sourceCell.getCol(), sourceCell.getRow());
            Object memberId = sourceDimensionInfo.getMemberByDimensionId(this.orgDimension.getId());
            // Drops the cell when its organization member id is not among the top organization
            // ids.
            if (!topOrgList.contains(memberId)) {
                result.remove(sourceCell);
            }
        }
    }

    /**
     * Returns true as soon as any ancestor, not only the direct parent, holds a summary calc
     * value; a root node gives false.
     */
    private boolean isParentSummary(ReportCalcValTreeNode orgSummaryNode) {
        if (orgSummaryNode.getParent() == null) {
            return false;
        }
        for (ReportCalcValTreeNode parent = orgSummaryNode.getParent(); parent != null; parent = parent.getParent()) {
            if (parent.getCalcVal().isSummary()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 找到对应单元格的在树中对应的组织小计节点
     *
     * @param orgSummaryNodeList 树中所有组织小计节点
     * @param currentCell        当前单元格
     * @param isColSummary       汇总方向
     * @return 对应节点
     */
    private ReportCalcValTreeNode getOrgSummaryNode(List<ReportCalcValTreeNode> orgSummaryNodeList, ReportCalcVal currentCell, Boolean isColSummary) {
        int col = currentCell.getCol();
        int row = currentCell.getRow();
        if (isColSummary) {
            // Among nodes whose column span covers the cell, picks the one starting furthest
            // right. For example, nodes spanning columns 2-5 and 4-4 both cover column 4, and the
            // node at column 4 wins. Returns null when no node covers the cell.
            Optional<ReportCalcValTreeNode> isOrgColSummary = orgSummaryNodeList.stream()
                    .filter(node -> node.getCol() <= col && node.getCol() + node.getColSpan() - 1 >= col)
                    .max(Comparator.comparing(ReportCalcValTreeNode::getCol));
            return isOrgColSummary.orElse(null);
        } else {
            // Same rule applied to rows and row spans.
            Optional<ReportCalcValTreeNode> isOrgRowSummary = orgSummaryNodeList.stream()
                    .filter(node -> node.getRow() <= row && node.getRow() + node.getRowSpan() - 1 >= row)
                    .max(Comparator.comparing(ReportCalcValTreeNode::getRow));
            return isOrgRowSummary.orElse(null);
        }
    }

    /**
     * Collects, in depth-first pre-order from treeNode, the summary nodes of the organization
     * dimension. It also collects summary nodes nested directly beneath a node already collected.
     */
    public List<ReportCalcValTreeNode> getAllOrgSummaryChildren(ReportCalcValTreeNode treeNode) {
        List<ReportCalcValTreeNode> allMemberList = new ArrayList<>();
        getAllChildren(treeNode, allMemberList);
        return allMemberList;
    }

    private void getAllChildren(ReportCalcValTreeNode node, List<ReportCalcValTreeNode> outValList) {
        if (this.orgDimension.getId().equals(node.getCalcVal().getDimensionId())
                && node.isSummary()) {
            outValList.add(node);
        }
        // Pre-order visiting adds a parent to the list before its children are visited, so a chain
        // of summary nodes under an organization subtotal is collected. A non-summary node in
        // between breaks the chain.
        if (node.isSummary() && outValList.contains(node.getParent())) {
            outValList.add(node);
        }
        if (node.getChildren() == null) {
            return;
        }
        for (ReportCalcValTreeNode child : node.getChildren()) {
            getAllChildren(child, outValList);
        }
    }
}

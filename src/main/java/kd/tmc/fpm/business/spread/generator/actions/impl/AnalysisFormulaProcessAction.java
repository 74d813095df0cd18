/*
 * Builds sum formulas for subtotal cells that fall under an organization-dimension subtotal in a
 * report's row or column tree. For each calc model, process collects the non-total subtotal data
 * cells into summaryIndex and the plain detail data cells into dataIndex. It then walks the
 * subtotal cells, matching each one to the covering org subtotal node that starts furthest along.
 * Each cell's source cells are queried from one of the two indexes, narrowed by tree span and
 * top-level org, and turned into a formula set on the cell. Both index fields are overwritten for
 * each model and must be built before findSourceDataList reads them.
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

public class AnalysisFormulaProcessAction extends FormulaProcessV3Action {

    private static final Log logger = LogFactory.getLog(AnalysisFormulaProcessAction.class);

    private CalcValColQueryIndex dataIndex;
    private CalcValColQueryIndex summaryIndex;
    private Dimension orgDimension;
    private Map<Long, DimMember> orgMemberMap;

    /**
     * Takes the first main dimension whose type reports isOrgDim; Optional.get throws
     * NoSuchElementException when the plan system has none.
     */
    public AnalysisFormulaProcessAction(FundPlanSystem system, ReportDataSource report) {
        super(system, report);
        this.orgDimension = system.getMainDimList().stream()
                .filter(dimension -> dimension.getDimType().isOrgDim())
                .findFirst()
                .get();
        // When two members share an id, the first one seen is kept.
        this.orgMemberMap = orgDimension.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
    }

    @Override
    public void execute(ReportModel reportModel) {
        logger.info("AnalysisFormulaProcessAction start :体系【{}】，查询到的数据量：{}", system.getName(), report.getReportDataList().size());
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        if (EmptyUtil.isEmpty(reportCalcModelList)) {
            return;
        }
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            process(reportCalcModel);
        }
        logger.info("AnalysisFormulaProcessAction end ");
    }

    private void process(ReportCalcModel reportCalcModel) {
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        if (EmptyUtil.isEmpty(dataValList)) {
            return;
        }

        // step 1. 筛选出需要处理的小计单元格
        // 剔除掉总计行列
        List<ReportCalcVal> summaryDataList = dataValList.stream()
                .filter(ReportCalcVal::isDataCell)
                .filter(reportCalcVal -> !reportCalcVal.isReferenceCell())
                .filter(ReportCalcVal::isSummary)
                .filter(reportCalcVal -> !reportCalcVal.isTotalSummary())
                .collect(Collectors.toList());
        // Returning here leaves the indexes from an earlier model in place, but nothing reads them
        // for this model because processOrgSummary is not reached.
        if (EmptyUtil.isEmpty(summaryDataList)) {
            logger.info("不存需要处理的小计单元格");
            return;
        }
        List<CalcValColRowInfo> summaryInfoList = summaryDataList.stream().map(CalcValColRowInfo::new).collect(Collectors.toList());
        summaryIndex = build(summaryInfoList, reportCalcModel);

        // step 2. 组织明细数据索引
        // 引用单元格和小计单元格不处理
        List<CalcValColRowInfo> calcValColRowInfoList = dataValList.stream()
                .filter(ReportCalcVal::isDataCell)
                .filter(reportCalcVal -> !reportCalcVal.isReferenceCell())
                .filter(reportCalcVal -> !reportCalcVal.isSummary())
                .map(CalcValColRowInfo::new)
                .collect(Collectors.toList());
        // The detail index excludes every summary cell, total or not, so a plain subtotal sums
        // only detail cells. summaryIndex, which lacks only total summaries, is used just for
        // stacked subtotals.
        dataIndex = build(calcValColRowInfoList, reportCalcModel);

        // step 3. 构建公式
        processOrgSummary(reportCalcModel, summaryDataList);
    }

    /**
     * 组织维度小计处理
     */
    private void processOrgSummary(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList) {
        ReportTemplate template = report.getTemplate();
        // 处理组织维度小计
        // 没有组织维度，跳过
        Optional<TemplateDim> findOrgDim = template.getAllTemplateDim().stream()
                .filter(td -> td.getDimType() == DimensionType.ORG)
                .findFirst();
        if (!findOrgDim.isPresent()) {
            return;
        }
        TemplateDim orgTemplateDim = findOrgDim.get();
        // 页签维度组织不处理
        if (orgTemplateDim.getLocation() == DimLocation.PAGE) {
            return;
        }
        List<Long> memberScope = orgTemplateDim.getMemberScope();
        // 取所有成员的顶级成员，其中可能包含多个顶级
        List<Object> topOrgList = new ArrayList<>(memberScope.size());
        // For each scoped member, the walk climbs to the root and overwrites curr at every
        // ancestor that is also in scope, so it ends at the highest scoped ancestor. With scope
        // {A, B, C}, where C is under B and B is under A, all three resolve to A; adding an
        // unrelated root D gives [A, D]. Repeated tops are added once.
        for (Long memberId : memberScope) {
            DimMember member = orgMemberMap.get(memberId);
            DimMember parent = member.getParent();
            DimMember curr = member;
            while (parent != null) {
                if (memberScope.contains(parent.getId())) {
                    curr = parent;
                }
                parent = parent.getParent();
            }
            if (!topOrgList.contains(curr.getId())) {
                topOrgList.add(curr.getId());
            }
        }

        // 获取行或列树的组织小计，若存在多个，合并处理
        processSummaryByLocation(reportCalcModel, orgTemplateDim, summaryDataList, topOrgList);
    }

    /**
     * 获取指定位置的组织小计，并处理
     */
    private void processSummaryByLocation(ReportCalcModel reportCalcModel, TemplateDim orgTemplateDim, List<ReportCalcVal> summaryDataList, List<Object> topOrgList) {
        // 处理组织维度小计
        // 小计单元格，判断所在的格
        boolean isColSummary = orgTemplateDim.getLocation() == DimLocation.COL;
        // Any location other than COL uses the row tree.
        ReportCalcTree reportCalcTree = isColSummary ? reportCalcModel.getColTree() : reportCalcModel.getRowTree();
        ReportCalcValTreeNode root = reportCalcTree.getRoot();
        // 找到所有组织小计
        List<ReportCalcValTreeNode> orgSummaryNodeList = getAllOrgSummaryChildren(root);
        // 遍历小计单元格
        for (ReportCalcVal currentCell : summaryDataList) {
            // 找到当前小计的组织小计父节点
            ReportCalcValTreeNode orgSummaryNode = getOrgSummaryNode(orgSummaryNodeList, currentCell, isColSummary);
            // Subtotal cells not covered by any org subtotal node get no formula from this action.
            if (orgSummaryNode == null) {
                continue;
            }
            // 找到当前小计对应的明细组织数据数据：筛选索引，再根据小计节点，过滤索引
            List<ReportCalcVal> result = findSourceDataList(currentCell, reportCalcModel, orgSummaryNode, isColSummary, topOrgList);
            // The currency info is taken from the same source list, so an empty result still
            // reaches getSumFormula with an empty list.
            Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, result);
            currentCell.setFormula(getSumFormula(currentCell, result, currencyInfoMap));
            if (currentCell.getValueType().getReportCellType() == ReportCellType.PERCENT) {
                // 处理百分比
                handlePercentVal(currentCell, result);
            }
        }
    }

    private List<ReportCalcVal> findSourceDataList(ReportCalcVal currentCell, ReportCalcModel reportCalcModel, ReportCalcValTreeNode orgSummaryNode, boolean isColSummary, List<Object> topOrgList) {

        Set<Integer> rowLittleSumIndex = new HashSet<>(128);
        Set<Integer> colLittleSumIndex = new HashSet<>(128);
        fillRowAndColIndex(rowLittleSumIndex, colLittleSumIndex, reportCalcModel, null);

        // 使用索引，快速筛选公式明细列表
        int col = currentCell.getCol();
        int row = currentCell.getRow();
        DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(col, row);
        filterNullIfNeed(dimensionInfo);
        // 先检查组织小计的父节点中是否已有小计，没有则检查是否同时处于小计行和小计列
        // 如满足，则使用summaryIndex索引；否则使用明细索引
        boolean superpositionSummary = isParentSummary(orgSummaryNode) || (rowLittleSumIndex.contains(row) && colLittleSumIndex.contains(col));
        // A subtotal is stacked when its org subtotal node has a subtotal ancestor, or when it
        // sits where a subtotal row crosses a subtotal column. A stacked subtotal sums other
        // subtotal cells from summaryIndex; any other subtotal sums detail cells from dataIndex.
        ReportDataIndexQueryMap<String> indexQueryMap = superpositionSummary ? summaryIndex.getIndexQueryMap() : dataIndex.getIndexQueryMap();
        Map<String, ReportCalcVal> dataMap = superpositionSummary ? summaryIndex.getDataMap() : dataIndex.getDataMap();
        List<String> list = indexQueryMap.findList(dimensionInfo);
        if (EmptyUtil.isEmpty(list)) {
            return Collections.emptyList();
        }
        // all可能包含自己，在下方过滤掉
        List<ReportCalcVal> result = list.stream().distinct().map(dataMap::get).filter(Objects::nonNull).collect(Collectors.toList());
        // 叠加小计时，只保留父节点范围内的数据
        if (superpositionSummary) {
            // The parent's span includes its first cell: a parent at column 4 with colSpan 3 keeps
            // columns 4 to 6 only.
            ReportCalcValTreeNode parent = orgSummaryNode.getParent();
            if (isColSummary) {
                result.removeIf(reportCalcVal -> reportCalcVal.getCol() < parent.getCol() || reportCalcVal.getCol() > parent.getCol() + parent.getColSpan() - 1);
            } else {
                result.removeIf(reportCalcVal -> reportCalcVal.getRow() < parent.getRow() || reportCalcVal.getRow() > parent.getRow() + parent.getRowSpan() - 1);
            }
        }
        // The cell itself is dropped so its formula cannot refer back to it.
        result.removeIf(reportCalcVal -> reportCalcVal.getRow() == row && reportCalcVal.getCol() == col);

        // 列上的组织小计没有多个子节点且父节点为小计时，不过滤顶级组织
        if (isColSummary && (orgSummaryNode.getChildren() == null || orgSummaryNode.getChildren().size() <= 1) && orgSummaryNode.getParent() != null && orgSummaryNode.getParent().isSummary()) {
            return result;
        }
        // Otherwise only cells whose org member is a topmost scoped member survive, so members
        // nested under another scoped member are not summed beside it.
        removeNotTopOrgData(result, reportCalcModel, topOrgList);
        return result;
    }

    /**
     * 删除掉非顶级的组织数据
     */
    private void removeNotTopOrgData(List<ReportCalcVal> result, ReportCalcModel reportCalcModel, List<Object> topOrgList) {
        // The loop walks backwards so that removing an entry does not shift the entries still to
        // be visited.
        for (int i = result.size() - 1; i >= 0; i--) {
            ReportCalcVal sourceCell = result.get(i);
            DimensionInfoBean sourceDimensionInfo = reportCalcModel.getDimensionInfo(sourceCell.getCol(), sourceCell.getRow());
            // The member id read here is matched with equals against topOrgList, which holds the
            // Long ids taken from the member scope.
            Object memberId = sourceDimensionInfo.getMemberByDimensionId(orgDimension.getId());
            // 不是第一层组织，删除掉
            if (!topOrgList.contains(memberId)) {
                result.remove(sourceCell);
            }
        }
    }

    /**
     * 检查祖先节点中是否有小计
     */
    private boolean isParentSummary(ReportCalcValTreeNode orgSummaryNode) {
        if (orgSummaryNode.getParent() == null) {
            return false;
        }
        ReportCalcValTreeNode parent = orgSummaryNode.getParent();
        // Every ancestor up to the root is checked, not just the direct parent, so a subtotal two
        // levels up still counts.
        while (parent != null) {
            ReportCalcVal parentCalcVal = parent.getCalcVal();
            if (parentCalcVal.isSummary()) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * 找到覆盖该单元格且位置最靠后的组织小计节点
     */
    private ReportCalcValTreeNode getOrgSummaryNode(List<ReportCalcValTreeNode> orgSummaryNodeList, ReportCalcVal currentCell, Boolean isColSummary) {
        int col = currentCell.getCol();
        int row = currentCell.getRow();
        if (isColSummary) {
            // Keeps the nodes whose inclusive column range covers the cell and picks the one with
            // the largest start column, the deepest when spans nest. Nodes covering columns 2 to 7
            // and 5 to 6 both cover column 6, and the node starting at 5 is chosen.
            Optional<ReportCalcValTreeNode> isOrgColSummary = orgSummaryNodeList.stream()
                    .filter(node -> node.getCol() <= col && node.getCol() + node.getColSpan() - 1 >= col)
                    .max(Comparator.comparing(ReportCalcValTreeNode::getCol));
            return isOrgColSummary.orElse(null);
        } else {
            Optional<ReportCalcValTreeNode> isOrgRowSummary = orgSummaryNodeList.stream()
                    .filter(node -> node.getRow() <= row && node.getRow() + node.getRowSpan() - 1 >= row)
                    .max(Comparator.comparing(ReportCalcValTreeNode::getRow));
            return isOrgRowSummary.orElse(null);
        }
    }

    /**
     * 找到所有组织小计
     */
    public List<ReportCalcValTreeNode> getAllOrgSummaryChildren(ReportCalcValTreeNode treeNode) {
        List<ReportCalcValTreeNode> allMemberList = new ArrayList<>();
        getAllChildren(treeNode, allMemberList);
        return allMemberList;
    }

    private void getAllChildren(ReportCalcValTreeNode node, List<ReportCalcValTreeNode> outValList) {
        // This is a pre-order walk. A node is collected when it is a subtotal of the org dimension
        // itself, or a subtotal whose parent was already collected, so subtotals of other
        // dimensions nested under an org subtotal are gathered too. The contains check depends on
        // parents being visited before their children.
        if (orgDimension.getId().equals(node.getCalcVal().getDimensionId()) && node.isSummary()){
            outValList.add(node);
        }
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

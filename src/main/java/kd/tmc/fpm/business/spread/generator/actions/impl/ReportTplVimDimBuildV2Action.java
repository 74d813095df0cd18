/*
 * For detail templates, adds one header row of adjust-data-type member cells to the template's
 * column header, then records the header height as the model's row offset. If the template has an
 * expand column dimension, every leaf of that dimension's subtree gets one child cell per member
 * in the adjust dimension's member scope. Otherwise the plan-amount column alone gets these
 * children. The template model's column cell list and column tree are changed in place. Cells to
 * the left of the new block grow one row taller, and cells to its right also shift right by the
 * number of added columns.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 填报模板 拓展字段：虚拟字段 计算数
 */

public class ReportTplVimDimBuildV2Action implements IReportDataProcessAction {

    /**
     * Supplies the dimension list in which the adjust-data-type dimension and its members are
     * looked up.
     */
    private FundPlanSystem system;
    /**
     * Supplies the template whose type and column dimensions drive the build.
     */
    private ReportDataSource report;

    /**
     * Both references are only stored; nothing is read until execute runs.
     */
    public ReportTplVimDimBuildV2Action(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
    }

    /**
     * Tree nodes are attached first, and the tree is refreshed only after that, so the row offset
     * reflects the added row.
     */
    @Override
    public void execute(ReportModel reportModel) {
        ReportCalcModel templateModel = reportModel.getTemplateModel();
        ReportCalcTree colTree = templateModel.getColTree();
        initReportTemplateModel(templateModel, colTree);
        colTree.refreshTree();
        // The header spans rows 0 to the highest cell row, so, for example, a max row of 2 gives
        // an offset of 3, and an empty list gives 0.
        int rowSpan = templateModel.getColDimValList().stream().map(ReportCalcVal::getRow).max(Integer::compareTo).orElse(-1) + 1;
        templateModel.setRowOffset(rowSpan);
    }

    private void initReportTemplateModel(ReportCalcModel templateModel, ReportCalcTree colTree) {
        ReportTemplate template = report.getTemplate();
        List<TemplateDim> colDimList = template.getColDimList();
        List<ReportCalcVal> colDimValList = templateModel.getColDimValList();
        // Templates of any other type get no new cells, and only the row offset is recomputed for
        // them.
        if (template.getTemplateType() == TemplateType.DETAIL) {

            int addColCount = 0;
            // 分组字段维度
            Dimension expandDim = system.getDimList().stream().filter(item -> item.getDimType() == DimensionType.ADJUSTDATATYPE).findFirst().get();
            // Member ids from the template's scope are resolved through this map; Collectors.toMap
            // throws IllegalStateException if two members share an id.
            List<DimMember> expandDimMemberList = expandDim.getAllDimMemberList();
            Map<Long, DimMember> expandDimMemberMap = expandDimMemberList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));

            // 虚拟维度范围
            Optional<TemplateDim> expandDimOptional = colDimList.stream().filter(TemplateDim::isExpand).findFirst();
            // Its member scope fixes both the number of new cells per parent column and their
            // left-to-right order.
            TemplateDim adJustDim = colDimList.stream().filter(item -> item.getDimType() == DimensionType.ADJUSTDATATYPE).findFirst().get();
            List<Long> adJustMemberScope = adJustDim.getMemberScope();

            // The new cells go in the row just below the current lowest header row; get() throws
            // if the list is empty.
            Integer colDimMaxRow = colDimValList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).get();
            // 分组字段开始列位置
            Integer vimDimStartColIndex = 0;
            // Holds the cells right of the affected range, collected before any new cell is added.
            List<ReportCalcVal> afterDataList = null;

            // 存在拓展字段
            if (expandDimOptional.isPresent()) {
                TemplateDim expandTplDim = expandDimOptional.get();
                // 获取拓展维度的根节点
                ReportCalcValTreeNode expandRoot = templateModel.getColTree().getRoot().getChildren().stream().filter(Objects::nonNull)
                        .filter(item -> Objects.equals(item.getCalcVal().getDimensionId(), expandTplDim.getDimensionId())).findAny().get();
                // Only leaves of the expand subtree are split; the inner header nodes get new col
                // and colSpan values later.
                List<ReportCalcVal> expandCalcList = expandRoot.getAllLeafChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());

                // 虚拟字段起至列号
                int startColIndex = expandCalcList.stream().map(ReportCalcVal::getCol).min(Integer::compareTo).get();
                // The right-hand list is taken now, since new columns can run past this end column
                // and must not be shifted themselves.
                int endColIndex = expandCalcList.stream().map(ReportCalcVal::getCol).max(Integer::compareTo).get();

                // 获取右边范围的数据
                afterDataList = colDimValList.stream().filter(item -> item.getCol() > endColIndex).collect(Collectors.toList());

                vimDimStartColIndex = startColIndex;

                // 构建分组维度列
                for (ReportCalcVal reportCalcVal : expandCalcList) {
                    // Columns are handed out in sequence across all leaves: for example, 2 leaves
                    // with 3 scope members give new columns start to start+5.
                    for (int i = 0; i < adJustMemberScope.size(); i++) {
                        Long expandMemberId = adJustMemberScope.get(i);
                        DimMember dimMember = expandDimMemberMap.get(expandMemberId);
                        ReportCalcVal reportCalcValNew = new ReportCalcVal();
                        ReportValueType reportValueTypeNew = new ReportValueType();
                        reportValueTypeNew.setReportCellType(ReportCellType.TEXT);
                        reportCalcValNew.setCol(startColIndex++);
                        reportCalcValNew.setRow(colDimMaxRow + 1);
                        reportCalcValNew.setRowSpan(1);
                        reportCalcValNew.setColSpan(1);
                        // These cells sit under each expand leaf and are the data columns
                        // themselves, so they are data cells and enabled.
                        reportCalcValNew.setDataCell(true);
                        reportCalcValNew.setValueType(reportValueTypeNew);
                        reportCalcValNew.setDimensionId(expandDim.getId());
                        reportCalcValNew.setDimensionName(expandDim.getName());

                        reportCalcValNew.setDisplayVal(dimMember.getName());
                        reportCalcValNew.setValue(dimMember.getId());
                        reportCalcValNew.setEnable(true);

                        colDimValList.add(reportCalcValNew);
                        // The parent is found by the leaf's own position, so each new cell becomes
                        // a child of its leaf.
                        buildCalcTreeNode(colTree, reportCalcValNew, reportCalcVal.getRow(), reportCalcVal.getCol(), false, false);
                    }
                }
                // Each leaf column becomes scope-size columns, so the net growth is leaves ×
                // (scope − 1): for example, 2 leaves and 3 members give 6 − 2 = 4.
                addColCount = expandCalcList.size() * adJustMemberScope.size() - expandCalcList.size();
                // Rewrites the col and colSpan of the expand subtree's inner nodes so each covers
                // exactly the new cells beneath it.
                updateExpandDimTreeNodeColInfo(expandRoot, vimDimStartColIndex);
            } else {
                // 找到计划值
                TemplateDim planAmtDim = colDimList.stream().filter(item -> item.getDetailDimType() == DetailDimType.PLAN_AMOUNT).findFirst().get();
                // Takes the first column cell carrying the plan-amount dimension id; this cell
                // becomes the parent of the new block.
                ReportCalcVal reportCalcVal = colDimValList.stream().filter(item -> item.getDimensionId().equals(planAmtDim.getDimensionId())).findFirst().get();
                int startColIndex = reportCalcVal.getCol();
                // A copy is needed because the lambda below captures it while startColIndex keeps
                // increasing.
                int afterColIndex = startColIndex;
                // 获取计划值右边列向
                // 获取右边范围的数据
                afterDataList = colDimValList.stream().filter(item -> item.getCol() > afterColIndex).collect(Collectors.toList());

                vimDimStartColIndex = startColIndex;
                for (int i = 0; i < adJustMemberScope.size(); i++) {
                    Long expandMemberId = adJustMemberScope.get(i);
                    DimMember dimMember = expandDimMemberMap.get(expandMemberId);
                    ReportCalcVal reportCalcValNew = new ReportCalcVal();
                    ReportValueType reportValueTypeNew = new ReportValueType();
                    reportValueTypeNew.setReportCellType(ReportCellType.TEXT);
                    reportCalcValNew.setCol(startColIndex++);
                    reportCalcValNew.setRow(colDimMaxRow + 1);
                    reportCalcValNew.setRowSpan(1);
                    reportCalcValNew.setColSpan(1);
                    reportCalcValNew.setDataCell(true);
                    reportCalcValNew.setValueType(reportValueTypeNew);
                    reportCalcValNew.setDimensionId(expandDim.getId());
                    reportCalcValNew.setDimensionName(expandDim.getName());

                    reportCalcValNew.setDisplayVal(dimMember.getName());
                    reportCalcValNew.setValue(dimMember.getId());
                    reportCalcValNew.setEnable(true);
                    colDimValList.add(reportCalcValNew);

                    // The parent is looked up one row above the new cells at the plan column; if
                    // no node is there, the cell is attached to the tree root.
                    buildCalcTreeNode(colTree, reportCalcValNew, reportCalcValNew.getRow() - 1, vimDimStartColIndex, false, false);
                }
                // One column becomes scope-size columns: for example, 3 members add 2 columns, and
                // the plan cell is widened to span all 3.
                addColCount = adJustMemberScope.size() - 1;
                reportCalcVal.setColSpan(adJustMemberScope.size());
            }

            // 更新分组左侧数据的rowSpan属性
            int beforeIndex = vimDimStartColIndex;
            // Taken after the new cells exist, but they all sit at or beyond the start column, so
            // only older cells are caught.
            List<ReportCalcVal> beforeDataList = colDimValList.stream().filter(item -> item.getCol() < beforeIndex).collect(Collectors.toList());
            // Left-side headers have no cell in the new row, so they stretch down one row to fill
            // it.
            for (ReportCalcVal reportCalcVal : beforeDataList) {
                reportCalcVal.setRowSpan(reportCalcVal.getRowSpan() + 1);
            }

            // Right-side cells stretch down one row for the same reason and move right by the
            // number of added columns.
            if (afterDataList != null) {
                for (ReportCalcVal reportCalcVal : afterDataList) {
                    reportCalcVal.setRowSpan(reportCalcVal.getRowSpan() + 1);
                    reportCalcVal.setCol(reportCalcVal.getCol() + addColCount);
                }
            }
        }
    }

    /**
     * 构建树节点
     * @param colTree 父节点树
     * @param currCalcVal 当前节点
     * @param row 父节点行号
     * @param col 父节点列号
     * @param isSkip 是否跳层
     * @param isFrist 是否插入到子节点首位
     */
    private void buildCalcTreeNode(ReportCalcTree colTree, ReportCalcVal currCalcVal, int row, int col, boolean isSkip, boolean isFrist) {
        // Parent lookup is by row and column; when nothing sits there, the node falls back to the
        // tree root.
        ReportCalcValTreeNode parentNode = colTree.findNode(row, col);
        if (parentNode == null) {
            parentNode = colTree.getRoot();
        }
        List<ReportCalcValTreeNode> childrens = parentNode.getChildren();
        // The list is created here when the parent has no children yet, and is written back
        // through setChildren below.
        if (EmptyUtil.isEmpty(childrens)) {
            childrens = new ArrayList<>(10);
        }
        ReportCalcValTreeNode virtualDimTreeNode = new ReportCalcValTreeNode();
        virtualDimTreeNode.setCalcVal(currCalcVal);
        virtualDimTreeNode.setParent(parentNode);
        virtualDimTreeNode.setSkipVal(isSkip);
        // Insertion at index 0 puts the node before its existing siblings; otherwise it is
        // appended.
        if (isFrist) {
            childrens.add(0, virtualDimTreeNode);
        } else {
            childrens.add(virtualDimTreeNode);
        }
        parentNode.setChildren(childrens);
        // Only for skipped nodes is the parent's leaf count set, to its direct child count.
        if (isSkip) {
            parentNode.setLeafChildCnt(childrens.size());
        }
    }


    /**
     * 拓展分组字段，更新叶子节点的列号信息
     * @param root 子树根节点
     * @param startCol 起始列号
     * @return 相当于整个子树的宽
     */
    private int updateExpandDimTreeNodeColInfo(ReportCalcValTreeNode root, int startCol) {
        // A node without children counts as one column, and its own col is left as it is, which
        // keeps the columns already set on the new cells.
        if (root == null || CollectionUtils.isEmpty(root.getChildren()))
            return 1;

        int rootColSpan = 0;
        int rootCol = startCol;
        for (ReportCalcValTreeNode child : root.getChildren()) {
            // Each child is laid out from the running start column, so siblings sit side by side;
            // for example, two leaves with 3 children each, starting at column 3, get columns 3
            // and 6 and span 3 each.
            int childColSpan = updateExpandDimTreeNodeColInfo(child, startCol);
            startCol += childColSpan;
            rootColSpan += childColSpan;
        }
        // The parent takes the first child's start column and the summed width, and returns that
        // width to its own parent.
        ReportCalcVal reportCalcVal = root.getCalcVal();
        reportCalcVal.setCol(rootCol);
        reportCalcVal.setColSpan(rootColSpan);
        return rootColSpan;
    }
}

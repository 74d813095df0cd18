/*
 * A spreadsheet header tree node that owns one ReportCalcVal, and most accessors just read or
 * write that value. addChild and addChildFirst create the child list lazily, set the child's
 * parent link and then call the afterAddChild hook on the child. setTotalSummary, setReference and
 * setRollCell push their flag down the whole subtree, while the other setters touch only this
 * node. getAllChildren returns all descendants in pre-order. getAllLeafChildren returns the nodes
 * whose child list is null.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

/**
 * 报表计算单元树节点
 */
public class ReportCalcValTreeNode implements Serializable {
    /**
     * Each node starts with its own value object, which setCalcVal can replace.
     */
    private ReportCalcVal calcVal = new ReportCalcVal();
    private ReportCalcValTreeNode parent;
    private List<ReportCalcValTreeNode> children;
    /**
     * Only stored and returned here; nothing in this class computes it.
     */
    private int leafChildCnt;
    private boolean skipVal;

    /**
     * Gives a new node a TEXT value type so callers can rely on a type being present before they
     * set their own.
     */
    public ReportCalcValTreeNode() {
        ReportValueType reportValueType = new ReportValueType();
        reportValueType.setReportCellType(ReportCellType.TEXT);
        calcVal.setValueType(reportValueType);
    }

    public List<ReportCalcValTreeNode> getAllChildren() {
        List<ReportCalcValTreeNode> allMemberList = new ArrayList<>();
        this.getAllChildren(this, allMemberList);
        return allMemberList;
    }

    /**
     * Pre-order recursion that adds a node before its children. Called on A with child B, where B
     * has child C, it returns [B, C], with A itself excluded.
     */
    private void getAllChildren(ReportCalcValTreeNode tree, List<ReportCalcValTreeNode> outValList) {
        // 除当前节点本身外都加入结果
        if (tree != this) {
            outValList.add(tree);
        }
        // A null child list ends the branch. An empty list also adds nothing further.
        if (tree.getChildren() == null) {
            return;
        }
        for (ReportCalcValTreeNode child : tree.getChildren()) {
            this.getAllChildren(child, outValList);
        }
    }

    public List<ReportCalcValTreeNode> getAllLeafChildren() {
        List<ReportCalcValTreeNode> allLeafMemberList = new LinkedList<>();
        this.getAllLeafChildren(this, allLeafMemberList);
        return allLeafMemberList;
    }

    /**
     * Only a null child list marks a leaf here. A node holding an empty, non-null list is neither
     * added nor descended into. A node with no children at all returns a list containing just
     * itself.
     */
    private void getAllLeafChildren(ReportCalcValTreeNode tree, List<ReportCalcValTreeNode> outValList) {
        if (tree == null) {
            return;
        }
        if (tree.getChildren() == null) {
            outValList.add(tree);
            return;
        }
        for (ReportCalcValTreeNode child : tree.getChildren()) {
            this.getAllLeafChildren(child, outValList);
        }
    }

    /**
     * The child is appended last, so it becomes the last branch in pre-order. It is not removed
     * from any earlier parent's list.
     */
    public void addChild(ReportCalcValTreeNode child) {
        if (this.children == null) {
            this.children = new ArrayList<>(8);
        }
        this.children.add(child);
        child.parent = this;
        child.afterAddChild(this);
    }

    /**
     * Empty here. It runs on the child after its parent link is set, so an override can read
     * getParent.
     */
    protected void afterAddChild(ReportCalcValTreeNode treeNode) {

    }

    public void addChildFirst(ReportCalcValTreeNode child) {
        if (this.children == null) {
            this.children = new ArrayList<>(8);
        }
        // Inserting at index 0 puts the new child first, so its leaves come before its siblings'
        // leaves in pre-order.
        this.children.add(0,child);
        child.parent = this;
        child.afterAddChild(this);
    }

    public ReportCalcVal getCalcVal() {
        return calcVal;
    }

    public void setCalcVal(ReportCalcVal calcVal) {
        this.calcVal = calcVal;
    }

    public ReportCalcValTreeNode getParent() {
        return parent;
    }

    public void setParent(ReportCalcValTreeNode parent) {
        this.parent = parent;
    }

    public List<ReportCalcValTreeNode> getChildren() {
        return children;
    }

    /**
     * Setting the list directly does not update the parent links of the nodes in it.
     */
    public void setChildren(List<ReportCalcValTreeNode> children) {
        this.children = children;
    }

    public int getLeafChildCnt() {
        return leafChildCnt;
    }

    public void setLeafChildCnt(int leafChildCnt) {
        this.leafChildCnt = leafChildCnt;
    }

    public boolean isSkipVal() {
        return skipVal;
    }

    public void setSkipVal(boolean skipVal) {
        this.skipVal = skipVal;
    }

    public void setDimensionId(Long dimensionId) {
        calcVal.setDimensionId(dimensionId);
    }

    public void setUseType(AuxiliaryFieldsUseType useType) {
        calcVal.setUseType(useType);
    }

    public String getDimensionName() {
        return calcVal.getDimensionName();
    }

    public void setDimensionName(String dimensionName) {
        calcVal.setDimensionName(dimensionName);
    }

    public String getDisplayVal() {
        return calcVal.getDisplayVal();
    }

    public void setDisplayVal(String displayVal) {
        calcVal.setDisplayVal(displayVal);
    }

    public Object getValue() {
        return calcVal.getValue();
    }

    public void setValue(Object value) {
        calcVal.setValue(value);
    }

    public int getCol() {
        return calcVal.getCol();
    }

    public void setCol(int col) {
        calcVal.setCol(col);
    }

    public int getRow() {
        return calcVal.getRow();
    }

    public void setRow(int row) {
        calcVal.setRow(row);
    }

    public int getColSpan() {
        return calcVal.getColSpan();
    }

    public void setColSpan(int colSpan) {
        calcVal.setColSpan(colSpan);
    }

    public int getRowSpan() {
        return calcVal.getRowSpan();
    }

    public void setRowSpan(int rowSpan) {
        calcVal.setRowSpan(rowSpan);
    }

    public int getLevel() {
        return calcVal.getLevel();
    }

    public void setLevel(int level) {
        calcVal.setLevel(level);
    }

    public int getDimLevel() {
        return calcVal.getDimLevel();
    }

    public void setDimLevel(int dimLevel) {
        calcVal.setDimLevel(dimLevel);
    }

    public boolean isEnable() {
        return calcVal.isEnable();
    }

    public void setEnable(boolean enable) {
        calcVal.setEnable(enable);
    }

    public boolean isSummary() {
        return calcVal.isSummary();
    }

    public void setSummary(boolean summary) {
        calcVal.setSummary(summary);
    }

    /**
     * True for a summary node that is not flagged as a total summary.
     */
    public boolean isLittleSummary() {
        return this.isSummary() && !this.isTotalSummary();
    }

    public boolean isTotalSummary() {
        return calcVal.isTotalSummary();
    }

    /**
     * The flag is written to this node and then recursively to every descendant.
     */
    public void setTotalSummary(boolean totalSummary) {
        calcVal.setTotalSummary(totalSummary);
        List<ReportCalcValTreeNode> children = this.getChildren();
        if (EmptyUtil.isEmpty(children)) {
            return;
        }
        for (ReportCalcValTreeNode childNode : children) {
            childNode.setTotalSummary(totalSummary);
            // 子节点原有的小计汇总标识仅在总计时保留
            childNode.setTotalSummaryOfLittleSummary(totalSummary && childNode.isTotalSummaryOfLittleSummary());
        }
    }

    public boolean isTotalSummaryOfLittleSummary() {
        return calcVal.isTotalSummaryOfLittleSummary();
    }

    public void setTotalSummaryOfLittleSummary(boolean totalSummaryOfLittleSummary) {
        calcVal.setTotalSummaryOfLittleSummary(totalSummaryOfLittleSummary);
    }

    /**
     * Writes the reference flag on this node and every descendant, the same way setRollCell does.
     */
    public void setReference(boolean reference) {
        calcVal.setReferenceCell(reference);
        List<ReportCalcValTreeNode> children = this.getChildren();
        if (EmptyUtil.isEmpty(children)) {
            return;
        }
        for (ReportCalcValTreeNode childNode : children) {
            childNode.setReference(reference);
        }
    }

    public boolean isRemark() {
        return calcVal.isRemarkCell();
    }

    public void setRemark(boolean remark) {
        calcVal.setRemarkCell(remark);
    }

    public void setDisplayType(DisplayTypeEnum displayType) {
        calcVal.setDisplayType(displayType);
    }

    public void setMetric(boolean isMetric) {
        calcVal.setMetric(isMetric);
    }

    // 滚动单元格
    public boolean isRollCell() {
        return calcVal.isRollCell();
    }

    // 设置滚动单元格标识，并同步到所有子节点
    public void setRollCell(boolean rollCell) {
        calcVal.setRollCell(rollCell);
        List<ReportCalcValTreeNode> children = this.getChildren();
        if (EmptyUtil.isEmpty(children)) {
            return;
        }
        for (ReportCalcValTreeNode childNode : children) {
            childNode.setRollCell(rollCell);
        }
    }

    /**
     * Inclusive last column: col 3 with colSpan 2 gives 4.
     */
    public int getColEnd() {
        return this.calcVal.getCol() + this.calcVal.getColSpan() - 1;
    }

    /**
     * Inclusive last row: row 10 with rowSpan 1 gives 10.
     */
    public int getRowEnd() {
        return this.calcVal.getRow() + this.calcVal.getRowSpan() - 1;
    }
}

/*
 * Keeps a tree of header cells whose leaves, in depth-first order, line up with sheet positions.
 * Given a position, it walks from that leaf up to the root and collects the dimension id and
 * member value of each node on the way. The constructor takes a root, gathers the leaves with
 * getAllChildren, and numbers each node's dimLevel by its depth. The leaf list is only rebuilt by
 * the constructor and by refreshTree, so refreshTree must be called after nodes are added or
 * removed. findNode searches every descendant by row and column.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 计算单元格树数据
 */
public class ReportCalcTree implements Serializable {
    /**
     * The root only marks where upward walks stop, so its own value is never returned by the
     * lookups below.
     */
    private ReportCalcValTreeNode root;
    private List<ReportCalcValTreeNode> leafList;

    public ReportCalcTree() {
    }

    public ReportCalcTree(ReportCalcValTreeNode root) {
        this.root = root;
        // getAllChildren is pre-order and leaves out the root, and a node with a null or empty
        // child list counts as a leaf. For a root with children A(a1, a2) and B, the descendants
        // are [A, a1, a2, B] and the leaves are [a1, a2, B].
        leafList = root.getAllChildren().stream()
                .filter(o -> CollectionUtils.isEmpty(o.getChildren()))
                .collect(Collectors.toList());
        this.rebuildDimLevel();
    }

    /**
     * 获取单元格的维值信息，遇到批注的场合拿不到信息，应传入偏移量
     * @return 返回维值信息列表
     */
    public List<ReportCalcVal> getDimCalcValList(int index, int offset) {
        // The offset shifts the sheet position onto the leaf list: index 5 with offset 2 reads
        // leaf 3. Only an index past the last leaf returns an empty list.
        int realIdx = index - offset;
        if (realIdx > leafList.size() - 1) {
            return Collections.emptyList();
        }
        List<ReportCalcVal> calcValList = new LinkedList<>();
        ReportCalcValTreeNode node = leafList.get(realIdx);
        while (node != null && node != root) {
            // Nodes flagged skipVal, or lacking a dimension id or value, are left out. The list
            // runs from the leaf toward the root.
            if (!node.isSkipVal() && node.getCalcVal().getDimensionId() != null && node.getCalcVal().getValue() != null) {
                calcValList.add(node.getCalcVal());
            }
            node = node.getParent();
        }
        return calcValList;
    }

    /**
     * 按位置（减去批注列偏移）获取维度信息，批注节点不计入
     */
    public DimensionInfoBean getDimInfoByLocation(int index, int offset) {
        int realIdx = index - offset;
        if (realIdx > leafList.size() - 1) {
            return new DimensionInfoBean();
        }
        List<Long> dimIdList = new LinkedList<>();
        List<Object> dimMemIdList = new LinkedList<>();
        ReportCalcValTreeNode node = leafList.get(realIdx);
        // 从叶子节点向上遍历，到根节点停止
        while (node != null && node != root) {
            // This uses the same filter as getDimCalcValList and also drops remark nodes. Ids and
            // members are added together, so both lists stay aligned by index.
            if (!node.isSkipVal() && node.getCalcVal().getDimensionId() != null && node.getCalcVal().getValue() != null && !node.isRemark()) {
                dimIdList.add(node.getCalcVal().getDimensionId());
                dimMemIdList.add(node.getCalcVal().getValue());
            }
            node = node.getParent();
        }
        return DimensionInfoBean.of(dimIdList, dimMemIdList);
    }

    public ReportCalcValTreeNode getRoot() {
        return root;
    }

    public void setRoot(ReportCalcValTreeNode root) {
        this.root = root;
    }

    public List<ReportCalcValTreeNode> getLeafList() {
        return leafList;
    }

    public void setLeafList(List<ReportCalcValTreeNode> leafList) {
        this.leafList = leafList;
    }

    /**
     * Returns the first match in pre-order, or null if none matches. The root itself is not
     * checked.
     */
    public ReportCalcValTreeNode findNode(int row, int col) {
        Optional<ReportCalcValTreeNode> first = root.getAllChildren().stream()
                .filter(Objects::nonNull)
                .filter(o -> o.getCalcVal().getRow() == row && o.getCalcVal().getCol() == col)
                .findFirst();
        if (first.isPresent()) {
            return first.get();
        } else {
            return null;
        }
    }

    /**
     * Only recomputes leafList and leaves dimLevel values as they were.
     */
    public void refreshTree() {
            this.leafList = root.getAllChildren().stream()
                    .filter(o -> CollectionUtils.isEmpty(o.getChildren()))
                    .collect(Collectors.toList());
    }

    public boolean isRoot(ReportCalcValTreeNode node) {
        return node == root;
    }

    private void rebuildDimLevel() {
        rebuildDimLevel(root.getChildren(), 1);
    }
    /**
     * Children of the root get level 1 and their children level 2, recursing until a node has a
     * null or empty child list.
     */
    public void rebuildDimLevel(List<ReportCalcValTreeNode> children, int level) {
        if(EmptyUtil.isEmpty(children)) {
            return;
        }
        for (ReportCalcValTreeNode child : children) {
            child.setDimLevel(level);
            rebuildDimLevel(child.getChildren(), level + 1);
        }
    }

}

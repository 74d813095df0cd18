package kd.tmc.fpm.business.spread.datamanager.impl;

/**
 * A tree node that groups children without a cell of its own; its value is skipped. It knows the
 * nearest ancestor that is not virtual.
 */
public class ReportCalcVirtualTreeNode extends ReportCalcValTreeNode {

    private static final long serialVersionUID = 1L;

    private ReportCalcValTreeNode notVirtualParent;

    public ReportCalcVirtualTreeNode() {
        super();
        // A virtual node has no cell, so its value is skipped and its calc value is marked
        // virtual.
        setSkipVal(true);
        getCalcVal().setVirtualCell(true);
    }

    /**
     * Added under a node, it takes that node's nearest ancestor that is not virtual, so that the
     * virtual levels can be taken out again once the rows and columns are laid out.
     */
    @Override
    protected void afterAddChild(ReportCalcValTreeNode treeNode) {
        // Under a virtual parent the node takes that parent's own real ancestor, so nested virtual
        // levels share the nearest node that is not virtual.
        notVirtualParent = treeNode instanceof ReportCalcVirtualTreeNode
                ? ((ReportCalcVirtualTreeNode) treeNode).getNotVirtualParent() : treeNode;
    }

    public ReportCalcValTreeNode getNotVirtualParent() {
        return notVirtualParent;
    }

    public void setNotVirtualParent(ReportCalcValTreeNode notVirtualParent) {
        this.notVirtualParent = notVirtualParent;
    }
}

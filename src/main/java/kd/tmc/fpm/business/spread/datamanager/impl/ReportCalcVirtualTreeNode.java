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
        setSkipVal(true);
        getCalcVal().setVirtualCell(true);
    }

    public ReportCalcValTreeNode getNotVirtualParent() {
        return notVirtualParent;
    }

    public void setNotVirtualParent(ReportCalcValTreeNode notVirtualParent) {
        this.notVirtualParent = notVirtualParent;
    }
}

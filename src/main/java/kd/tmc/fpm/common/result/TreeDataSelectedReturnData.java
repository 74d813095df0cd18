/*
 * Wraps the nodes the tree selection form returns, as one serializable list.
 */
package kd.tmc.fpm.common.result;

import java.io.Serializable;
import java.util.List;

/**
 * What the tree selection form returns: the nodes selected.
 */
public class TreeDataSelectedReturnData implements Serializable {
    /**
     * Null until set; the getter returns the stored list itself, not a copy.
     */
    private List<TreeDataSelectedNode> rightNodeList;

    public List<TreeDataSelectedNode> getRightNodeList() {
        return rightNodeList;
    }

    public void setRightNodeList(List<TreeDataSelectedNode> rightNodeList) {
        this.rightNodeList = rightNodeList;
    }
}

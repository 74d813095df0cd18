package kd.tmc.fpm.common.result;

import java.io.Serializable;
import java.util.List;

public class TreeDataSelectedReturnData implements Serializable {
    private List<TreeDataSelectedNode> rightNodeList;

    public List<TreeDataSelectedNode> getRightNodeList() {
        return rightNodeList;
    }
}

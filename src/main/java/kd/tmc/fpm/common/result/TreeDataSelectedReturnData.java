package kd.tmc.fpm.common.result;

import java.io.Serializable;

public class TreeDataSelectedReturnData implements Serializable {
    private Object rightNodeList;

    public Object getRightNodeList() {
        return rightNodeList;
    }
}

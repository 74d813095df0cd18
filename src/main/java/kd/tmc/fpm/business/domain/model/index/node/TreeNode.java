package kd.tmc.fpm.business.domain.model.index.node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * A node of a dimension index tree: one combination of dimension members and the data mounted
 * on it. A summary node refers to the nodes summed into it.
 */
public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DimensionInfoBean dimInfoBean;
    private List<Object> dataList;
    /**
     * Keeps insertion order and holds a node once; since TreeNode does not override equals,
     * sameness means the same object.
     */
    private final Set<TreeNode> refNodes = new LinkedHashSet<>();
    private final boolean virtual;

    public TreeNode(DimensionInfoBean dimInfoBean, boolean virtual) {
        this.dimInfoBean = dimInfoBean;
        this.virtual = virtual;
    }

    /**
     * The list is made on first use with room for one item, so getDataList returns null until data
     * is added or set.
     */
    public void addData(Object data) {
        if (dataList == null) {
            dataList = new ArrayList<>(1);
        }
        dataList.add(data);
    }

    public DimensionInfoBean getDimInfoBean() {
        return dimInfoBean;
    }

    public List<Object> getDataList() {
        return dataList;
    }

    public void setDataList(List<Object> dataList) {
        this.dataList = dataList;
    }

    public Set<TreeNode> getRefNodes() {
        return refNodes;
    }

    /**
     * A virtual node stands for a member that the report does not hold, such as a reference
     * period; it carries no data of its own.
     */
    public boolean isVirtual() {
        return virtual;
    }
}

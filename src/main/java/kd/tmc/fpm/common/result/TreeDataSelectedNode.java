package kd.tmc.fpm.common.result;

import java.io.Serializable;

/**
 * A node of a tree selection returned by the tree selection form.
 */
public class TreeDataSelectedNode implements Serializable {
    private Long id;
    private int level;
    private String name;
    private String number;
    private Long parentId;
    private boolean leaf;

    public Long getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Long getParentId() {
        return parentId;
    }

    public boolean isLeaf() {
        return leaf;
    }

    private boolean newNode;

    /**
     * Whether the node was added in the selection, rather than already present.
     */
    public boolean isNew() {
        return newNode;
    }

    public void setNew(boolean newNode) {
        this.newNode = newNode;
    }
}

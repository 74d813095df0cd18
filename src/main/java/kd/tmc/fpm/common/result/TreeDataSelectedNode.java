/*
 * A serializable bean for one node picked in the tree selection form, holding its id, name,
 * number, level, parent id, whether it is a leaf and whether it was added in this selection.
 */
package kd.tmc.fpm.common.result;

import java.io.Serializable;

/**
 * A node of a tree selection returned by the tree selection form.
 */
public class TreeDataSelectedNode implements Serializable {
    private String id;
    private int level;
    private String name;
    private String number;
    /**
     * The parent's id as a string, in the same form as id, so a node can be matched to its parent
     * by comparing the two.
     */
    private String parentId;
    private boolean leaf;

    /**
     * The accessors are isNew and setNew, so under JavaBeans naming the property is called new,
     * not newNode.
     */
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }
}

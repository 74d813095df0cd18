/*
 * A dimension member copied into a mutable node for index building: identity, name, period fields,
 * parent link, children and two flags the index tree reads. The summary flag is set by the tree
 * generator from the strategy, and the tree makes a combination node virtual when any of its
 * members is virtual. The constructor copies a whole domain subtree, while copy() makes a single
 * node with no children.
 */
package kd.tmc.fpm.business.domain.model.index.generate.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;

/**
 * A dimension member as a node of an index tree, with its parent and children.
 */
public class MemberInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long memberId;
    private Long dimensionId;
    private String name;
    private PeriodType periodType;
    private Long periodTypeId;
    private MemberInfo parent;
    /**
     * Starts empty, but setChildren accepts null, so walkers check for null.
     */
    private List<MemberInfo> children = new ArrayList<>();
    /**
     * When summary references are on, a tree node with this member points to the nodes of its
     * children.
     */
    private boolean summary;
    /**
     * Neither constructor sets this, so it stays false unless set or carried over by copy().
     */
    private boolean virtual;

    public MemberInfo() {
    }

    /**
     * Copies the member and its subtree.
     */
    public MemberInfo(DimMember member, MemberInfo parent) {
        this.memberId = member.getId();
        this.dimensionId = member.getDimensionId();
        this.name = member.getName();
        // Period fields are filled only for a PeriodMember and stay null otherwise;
        // DetailPeriodStrategy compares periodType to find detail children.
        if (member instanceof PeriodMember) {
            this.periodType = ((PeriodMember) member).getPeriodType();
            this.periodTypeId = ((PeriodMember) member).getPeriodTypeId();
        }
        this.parent = parent;
        if (member.getChildren() != null) {
            for (DimMember child : member.getChildren()) {
                // Each child gets this node as parent, so the copied tree keeps its upward links.
                children.add(new MemberInfo(child, this));
            }
        }
    }

    /**
     * A copy without children, keeping the parent.
     */
    public MemberInfo copy() {
        // The copy keeps the field initializer's empty children list, so the generator does not
        // walk below it; its parent still points into the source tree.
        MemberInfo copy = new MemberInfo();
        copy.memberId = memberId;
        copy.dimensionId = dimensionId;
        copy.name = name;
        copy.periodType = periodType;
        copy.periodTypeId = periodTypeId;
        copy.parent = parent;
        copy.summary = summary;
        copy.virtual = virtual;
        return copy;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public MemberInfo getParent() {
        return parent;
    }

    public void setParent(MemberInfo parent) {
        this.parent = parent;
    }

    public List<MemberInfo> getChildren() {
        return children;
    }

    public void setChildren(List<MemberInfo> children) {
        this.children = children;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }
}

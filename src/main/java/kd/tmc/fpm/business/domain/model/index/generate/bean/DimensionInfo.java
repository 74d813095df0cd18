/*
 * Holds one dimension for index building: its id, its type and a MemberInfo tree copied from the
 * domain dimension. Strategies read either the top-level list or the flattened list to choose the
 * members of the tree.
 */
package kd.tmc.fpm.business.domain.model.index.generate.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 * A dimension of an index tree with its top-level members.
 */
public class DimensionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long dimensionId;
    private DimensionType dimType;
    private List<MemberInfo> memberList;

    public DimensionInfo() {
    }

    /**
     * Takes the dimension with a copy of its member tree.
     */
    public DimensionInfo(Dimension dimension) {
        this.dimensionId = dimension.getId();
        this.dimType = dimension.getDimType();
        // With no domain members the list is empty rather than null.
        this.memberList = new ArrayList<>();
        if (dimension.getMemberList() != null) {
            for (DimMember member : dimension.getMemberList()) {
                // Top-level members get a null parent; each MemberInfo copies its own subtree.
                memberList.add(new MemberInfo(member, null));
            }
        }
    }

    /**
     * Every member of the dimension, parents before their children.
     */
    public List<MemberInfo> getAllDimMemberList() {
        List<MemberInfo> all = new ArrayList<>();
        collect(memberList, all);
        return all;
    }

    private void collect(List<MemberInfo> members, List<MemberInfo> all) {
        // A null child list ends that branch, so a member whose children were set to null counts
        // as a leaf.
        if (members == null) {
            return;
        }
        // Pre-order walk: roots A and B, with A having children A1 and A2, give A, A1, A2, B.
        for (MemberInfo member : members) {
            all.add(member);
            collect(member.getChildren(), all);
        }
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public DimensionType getDimType() {
        return dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    public List<MemberInfo> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<MemberInfo> memberList) {
        this.memberList = memberList;
    }
}

/*
 * Turns stored dimension-member records into DimMember objects and links them into a parent–child
 * tree. convertToMember fills the shared fields on the instance that createMember returns, so each
 * subclass picks the concrete member type and then adds its own fields on top. convertToMemberTree
 * converts every record first, then walks down from the level-1 members, attaching each member
 * whose parent id matches. The returned list holds only those roots, and deeper members are
 * reached through getChildren.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 * 抽象维度成员转换器
 */
public abstract class AbstractMemberConverter implements IMemberConverter {

    @Override
    public DimMember convertToMember(DynamicObject memberPO) {
        DimMember member = createMember();
        member.setId(memberPO.getLong("id"));
        member.setParentId(memberPO.getLong("parent.id"));
        member.setName(memberPO.getString("name"));
        member.setNumber(memberPO.getString("number"));
        member.setLongNumber(memberPO.getString("longnumber"));
        String sortCode = memberPO.getString("sortcode");
        // An empty sort code falls back to the long number, so every member has a value to sort
        // by.
        member.setSortCode(EmptyUtil.isNoEmpty(sortCode) ? sortCode
                : memberPO.getString("longnumber"));
        member.setMemberType(MemberType.DIM_MEMBER);
        member.setEnable(memberPO.getBoolean("enable"));
        member.setLevel(memberPO.getInt("level"));
        member.setLeaf(memberPO.getBoolean("isleaf"));
        member.setSourceId(memberPO.getLong("sourceid"));
        member.setDimensionId(memberPO.getLong("dimension.id"));
        member.setShrekKey(memberPO.getString("shrekdatakey"));
        member.setSumType(memberPO.getString("sumtype"));
        return member;
    }

    @Override
    public List<DimMember> convertToMemberTree(List<DynamicObject> memberPOList) {
        List<DimMember> memberList = new ArrayList<>(memberPOList.size());
        for (DynamicObject memberPO : memberPOList) {
            DimMember memberInfo = convertToMember(memberPO);
            memberList.add(memberInfo);
        }

        // Only level-1 members become roots. A member at a deeper level whose parent chain never
        // reaches a level-1 member is left out of the result.
        List<DimMember> firstLevelMemberList = memberList.stream().filter(o -> o.getLevel() == 1).collect(Collectors.toList());
        // 组成树
        for (DimMember firstLevelMem : firstLevelMemberList) {
            generateMemTree(firstLevelMem, memberList);
        }
        return firstLevelMemberList;
    }

    /**
     * 拼完整树，组装成List里面只有一级的List
     */
    private void generateMemTree(DimMember parent, List<DimMember> memList) {
        // The leaf flag, not the data, ends the descent: a member flagged as leaf gets no children
        // even if other records name it as their parent.
        if (parent.isLeaf()) {
            return;
        }
        Long parentId = parent.getId();
        // Each non-leaf member scans the whole list, so children are attached in input order. For
        // example, A (level 1, id 1) followed by leaf B and non-leaf C, both with parent 1, gives
        // A the children [B, C] in that order.
        for (DimMember member : memList) {
            if (parentId.equals(member.getParentId())) {
                member.setParent(parent);
                parent.getChildren().add(member);
                if (!member.isLeaf()) {
                    generateMemTree(member, memList);
                }
            }
        }
    }

    protected abstract DimMember createMember();
}

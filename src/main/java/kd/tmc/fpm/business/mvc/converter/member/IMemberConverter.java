package kd.tmc.fpm.business.mvc.converter.member;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 * 维度成员转换器：把成员行(fpm_member)转换为维度成员
 */
public interface IMemberConverter {

    /**
     * 转换单个成员
     *
     * @param memberPO 成员行
     * @return 维度成员
     */
    DimMember convertToMember(DynamicObject memberPO);

    /**
     * 转换成员并组成树
     *
     * @param memberPOList 成员行
     * @return 一级成员列表，下级挂在各自的上级下
     */
    List<DimMember> convertToMemberTree(List<DynamicObject> memberPOList);
}

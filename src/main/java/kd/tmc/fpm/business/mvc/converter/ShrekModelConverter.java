/*
 * Builds the multidimensional cube (shrek) form of one dimension. The dimension and each of its
 * members are identified by their shrek keys, and every member carries the cube name and its
 * dimension's key. No state is kept between calls.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.olap.model.ShrekDimension;
import kd.tmc.fpm.olap.model.ShrekMember;

/**
 * 维度模型转换为多维库(shrek)维度模型
 */
public class ShrekModelConverter {

    /**
     * 把维度及其成员转换为多维库维度，维度与成员都以其多维库标识表示
     *
     * @param cubeName  多维库名称
     * @param dimension 维度，成员取其当前成员列表
     * @return 多维库维度
     */
    public static ShrekDimension convert(String cubeName, Dimension dimension) {
        ShrekDimension shrekDimension = new ShrekDimension();
        shrekDimension.setNumber(dimension.getShrekKey());
        shrekDimension.setCubeNumber(cubeName);
        List<DimMember> memberList = dimension.getMemberList();
        // The capacity is 4 for an empty member list and the exact size otherwise. An empty or
        // missing member list still gives a non-null, empty member list.
        List<ShrekMember> shrekMembers = new ArrayList<>(EmptyUtil.isEmpty(memberList) ? 4 : memberList.size());
        if (EmptyUtil.isNoEmpty(memberList)) {
            for (DimMember member : memberList) {
                ShrekMember shrekMember = new ShrekMember();
                shrekMember.setNumber(member.getShrekKey());
                shrekMember.setCubeNumber(cubeName);
                // Each member takes the number already set on the dimension, so the member and its
                // dimension share the same shrek key.
                shrekMember.setDimNumber(shrekDimension.getNumber());
                shrekMembers.add(shrekMember);
            }
        }
        shrekDimension.setDimMembers(shrekMembers);
        return shrekDimension;
    }
}

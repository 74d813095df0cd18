/*
 * Supplies a plain DimMember as the instance that the shared AbstractMemberConverter logic fills.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 * 通用维度成员转换器：没有专属成员类型的维度使用
 */
public class DimMemberConverter extends AbstractMemberConverter {

    @Override
    protected DimMember createMember() {
        return new DimMember();
    }
}

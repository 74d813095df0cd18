/*
 * Extends the shared member conversion by creating OrgMember instances. After the base fields are
 * filled by super, it adds the enable and disable dates read from the same member row.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;

/**
 * 组织成员转换器
 */
public class OrgMemberConverter extends AbstractMemberConverter {

    @Override
    public DimMember convertToMember(DynamicObject memberPO) {
        // The cast holds because createMember returns an OrgMember.
        OrgMember member = (OrgMember) super.convertToMember(memberPO);
        member.setEnableDate(memberPO.getDate("enabledate"));
        member.setDisableDate(memberPO.getDate("disabledate"));
        return member;
    }

    @Override
    protected DimMember createMember() {
        return new OrgMember();
    }
}

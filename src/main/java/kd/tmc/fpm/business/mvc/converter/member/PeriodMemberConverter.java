/*
 * Builds a PeriodMember by adding start and end dates, period type and the report type id to the
 * shared member fields.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;

/**
 * 期间成员转换器
 */
public class PeriodMemberConverter extends AbstractMemberConverter {

    @Override
    public DimMember convertToMember(DynamicObject memberPO) {
        // The cast holds only because createMember below returns PeriodMember; returning another
        // type there would make this cast fail.
        PeriodMember member = (PeriodMember) super.convertToMember(memberPO);
        member.setStartDate(memberPO.getDate("startdate"));
        member.setEndDate(memberPO.getDate("enddate"));
        member.setPeriodType(PeriodType.getByNumber(memberPO.getString("periodtype")));
        member.setPeriodTypeId(memberPO.getLong("reporttype.id"));
        return member;
    }

    @Override
    protected DimMember createMember() {
        return new PeriodMember();
    }
}

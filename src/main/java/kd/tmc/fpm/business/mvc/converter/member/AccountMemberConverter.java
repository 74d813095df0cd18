/*
 * Builds an AccountMember from a record. The base converter fills the shared fields, and because
 * createMember here returns AccountMember the cast holds. Account fields such as flow type, input
 * type, formula, period direction and automatic plan amount are then added.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 * 科目成员转换器
 */
public class AccountMemberConverter extends AbstractMemberConverter {

    @Override
    public DimMember convertToMember(DynamicObject memberPO) {
        AccountMember member = (AccountMember) super.convertToMember(memberPO);
        member.setFlowType(FlowType.getByNumber(memberPO.getString("flow")));
        // 关联科目
        DynamicObject linkSubjectObj = memberPO.getDynamicObject("linksubject");
        if (EmptyUtil.isNoEmpty(linkSubjectObj)) {
            // The linked subject goes through the base conversion only, so it gets the shared
            // fields plus planamtauto but no flow, input type or formula. Its own link is not
            // followed, which keeps the conversion from recursing.
            AccountMember linkSubject = (AccountMember) super.convertToMember(linkSubjectObj);
            linkSubject.setPlanAmtAuto(linkSubjectObj.getBoolean("planamtauto"));
            member.setAssociateAccount(linkSubject);
        }
        // 录入方式
        member.setInputType(ReportInputType.getByNumber(memberPO.getString("ways")));
        // 公式
        member.setFormula(memberPO.getString("formulavalue_tag"));
        // 期初期末
        member.setPeriodDirection(ITypeEnum.getByNumber(memberPO.getString("beginorendmark"), PeriodDirection.class));
        // 计划数自动计算
        member.setPlanAmtAuto(memberPO.getBoolean("planamtauto"));
        return member;
    }

    @Override
    protected DimMember createMember() {
        return new AccountMember();
    }
}

/*
 * Supplies a CurrencyMember as the instance that AbstractMemberConverter fills, so currency
 * members come out as that subtype.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import kd.tmc.fpm.business.domain.model.dimension.member.CurrencyMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 * 币别成员转换器
 */
public class CurrencyMemberConverter extends AbstractMemberConverter {

    @Override
    protected DimMember createMember() {
        return new CurrencyMember();
    }
}

/*
 * Picks the IMemberConverter for a dimension type and returns a new instance on each call. Org,
 * period, currency, subject and metric dimensions get their own converters. A null type and every
 * other type fall back to DimMemberConverter.
 */
package kd.tmc.fpm.business.mvc.converter;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.mvc.converter.member.AccountMemberConverter;
import kd.tmc.fpm.business.mvc.converter.member.CurrencyMemberConverter;
import kd.tmc.fpm.business.mvc.converter.member.DimMemberConverter;
import kd.tmc.fpm.business.mvc.converter.member.IMemberConverter;
import kd.tmc.fpm.business.mvc.converter.member.MetricMemberConverter;
import kd.tmc.fpm.business.mvc.converter.member.OrgMemberConverter;
import kd.tmc.fpm.business.mvc.converter.member.PeriodMemberConverter;

/**
 * 维度成员转换器工厂
 */
public class MemberConverterFactory {

    /**
     * 按维度类型创建成员转换器，没有专属成员类型的维度使用通用转换器
     *
     * @param dimensionType 维度类型
     * @return 成员转换器
     */
    public static IMemberConverter createMemberConverterByDimType(DimensionType dimensionType) {
        // Null is handled before the switch because a switch on a null enum throws
        // NullPointerException.
        if (dimensionType == null) {
            return new DimMemberConverter();
        }
        switch (dimensionType) {
            case ORG:
                return new OrgMemberConverter();
            case PERIOD:
                return new PeriodMemberConverter();
            case CURRENCY:
                return new CurrencyMemberConverter();
            case SUBJECTS:
                return new AccountMemberConverter();
            case METRIC:
                return new MetricMemberConverter();
            // A new DimensionType constant lands here until it is given its own case.
            default:
                return new DimMemberConverter();
        }
    }
}

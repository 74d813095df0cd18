/*
 * Builds a MetricMember: the base converter fills the shared fields on the instance from
 * createMember, then the template metric type, data type, preset flag, formula text and business
 * metric type are read from the record.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricDataType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;

/**
 * 指标成员转换器
 */
public class MetricMemberConverter extends AbstractMemberConverter {

    @Override
    protected DimMember createMember() {
        return new MetricMember();
    }

    @Override
    public DimMember convertToMember(DynamicObject memberPO) {
        // The cast holds because createMember in this class returns MetricMember; the enum fields
        // are then looked up from the codes stored in the record.
        MetricMember metricMember = (MetricMember) super.convertToMember(memberPO);
        // 模板指标类型
        metricMember.setTemplateMetricType(ITypeEnum.getByNumber(memberPO.getString("metricpresettype"), TemplateMetricType.class));
        // 模板指标数据类型
        metricMember.setDataType(ITypeEnum.getByNumber(memberPO.getString("metricdatatype"), TemplateMetricDataType.class));
        // 预设指标
        metricMember.setPreSet(memberPO.getBoolean("preset"));
        // 指标内容
        metricMember.setValStr(memberPO.getString("computeformulavalue_tag"));
        // 指标业务类型
        metricMember.setMetricType(MetricMemberTypeEnum.getEnumByCode(memberPO.getString("metrictype")));
        return metricMember;
    }
}

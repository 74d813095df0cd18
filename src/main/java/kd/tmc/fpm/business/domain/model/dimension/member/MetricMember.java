/*
 * Extends a dimension member with metric attributes: whether it is preset, its value type and enum
 * value string, its report metric type and data type, and its metric type. Overriding create makes
 * DimMember.copy return a MetricMember. That copy holds only the base member fields, so these
 * metric fields stay at their defaults.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import kd.tmc.fpm.business.domain.enums.MetricValType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricDataType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;

public class MetricMember extends DimMember {

    /**
     * 是否系统预置
     */
    private boolean preSet;

    /**
     * 指标取值类型
     */
    private MetricValType valType;

    /**
     * 枚举值
     */
    private String valStr;

    /**
     * 报表指标类型
     */
    private TemplateMetricType templateMetricType;
    /**
     * 报表指标取值类型
     */
    private TemplateMetricDataType dataType;
    /**
     * 指标类型
     */
    private MetricMemberTypeEnum metricType;

    public TemplateMetricDataType getDataType() {
        return dataType;
    }

    public void setDataType(TemplateMetricDataType dataType) {
        this.dataType = dataType;
    }

    public boolean isPreSet() {
        return preSet;
    }

    public void setPreSet(boolean preSet) {
        this.preSet = preSet;
    }

    public MetricValType getValType() {
        return valType;
    }

    public void setValType(MetricValType valType) {
        this.valType = valType;
    }

    public String getValStr() {
        return valStr;
    }

    public void setValStr(String valStr) {
        this.valStr = valStr;
    }

    public TemplateMetricType getTemplateMetricType() {
        return templateMetricType;
    }

    public void setTemplateMetricType(TemplateMetricType templateMetricType) {
        this.templateMetricType = templateMetricType;
    }

    public MetricMemberTypeEnum getMetricType() {
        return metricType;
    }

    public void setMetricType(MetricMemberTypeEnum metricType) {
        this.metricType = metricType;
    }

    /**
     * Keeps copy from turning a metric member into a plain DimMember.
     */
    @Override
    protected DimMember create(){
        return new MetricMember();
    }
}

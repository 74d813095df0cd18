/*
 * Pairs a template metric's MetricMember with its metric type, and also keeps its id, metric id,
 * bizFiled string and the preSet and returnVal flags.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;

/**
 * A metric of a template.
 */
public class TemplateMetric implements Serializable {
    /**
     * Nothing here links metricId to metricMember; each is set by its own setter, so the two can
     * differ.
     */
    private MetricMember metricMember;
    private TemplateMetricType metricType;
    private String bizFiled;
    private Long id;
    private Long metricId;
    private boolean preSet;
    private boolean returnVal;

    public MetricMember getMetricMember() {
        return metricMember;
    }

    public void setMetricMember(MetricMember metricMember) {
        this.metricMember = metricMember;
    }

    public TemplateMetricType getMetricType() {
        return metricType;
    }

    public void setMetricType(TemplateMetricType metricType) {
        this.metricType = metricType;
    }

    public void setBizFiled(String bizFiled) {
        this.bizFiled = bizFiled;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMetricId(Long metricId) {
        this.metricId = metricId;
    }

    public void setPreSet(boolean preSet) {
        this.preSet = preSet;
    }

    public void setReturnVal(boolean returnVal) {
        this.returnVal = returnVal;
    }
}

/*
 * Identifies the special metrics a template can carry. Each has a code equal to its constant name,
 * a localized label and an ordering number. getNumber exposes the code through ITypeEnum, so code
 * working on the interface treats these like other typed enums.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description 模板指标特殊类型
 */
public enum TemplateMetricType implements ITypeEnum {

    PLANREFERENCEAMT("PLANREFERENCEAMT", new MultiLangEnumBridge("计划参考值","TemplateMetricType_0","tmc-fpm-business"), 0),
    PLANAMT("PLANAMT", new MultiLangEnumBridge("计划额度","TemplateMetricType_1","tmc-fpm-business"), 1),
    LOCKAMT("LOCKAMT", new MultiLangEnumBridge("预占用额度","TemplateMetricType_2","tmc-fpm-business"), 2),
    ACTMAT("ACTMAT", new MultiLangEnumBridge("已执行额度","TemplateMetricType_3","tmc-fpm-business"), 3),

    /**
     * The seq values are not contiguous: they jump from 3 to 5 here. From this constant on they
     * differ from ordinal(), so ordering by metric sequence must use getSeq, not ordinal.
     */
    REPORTPLANAMT("REPORTPLANAMT", new MultiLangEnumBridge("上报额度","TemplateMetricType_4","tmc-fpm-business"), 5),
    ORIGINALPLANAMT("ORIGINALPLANAMT", new MultiLangEnumBridge("核定额度","TemplateMetricType_5","tmc-fpm-business"), 6),
    ADJUSTAMT("ADJUSTAMT", new MultiLangEnumBridge("本期调整额度","TemplateMetricType_6","tmc-fpm-business"), 7),
    AVAILABLEAMT("AVAILABLEAMT", new MultiLangEnumBridge("可用额度","TemplateMetricType_7","tmc-fpm-business"), 8),
    EXECUTEAMT("EXECUTEAMT", new MultiLangEnumBridge("执行差额","TemplateMetricType_8","tmc-fpm-business"), 9),
    EXECUTEPERCENT("EXECUTEPERCENT", new MultiLangEnumBridge("执行率","TemplateMetricType_9","tmc-fpm-business"), 10),
    DEVIATIONPERCENT("DEVIATIONPERCENT", new MultiLangEnumBridge("偏差率","TemplateMetricType_10","tmc-fpm-business"), 11),

    /**
     * CUSTOM has seq 99, so it sorts after every built-in metric when ordered by seq.
     */
    CUSTOM("CUSTOM", new MultiLangEnumBridge("自定义","TemplateMetricType_11","tmc-fpm-business"), 99),

    ;

    TemplateMetricType(String code, MultiLangEnumBridge name, int seq) {
        this.code = code;
        this.name = name;
        this.seq = seq;
    }


    private String code;
    private int seq;
    private MultiLangEnumBridge name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    public int getSeq() {
        return seq;
    }

    /**
     * Returns the same value as getCode, letting generic ITypeEnum code and direct callers share
     * one key.
     */
    @Override
    public String getNumber() {
        return code;
    }


}

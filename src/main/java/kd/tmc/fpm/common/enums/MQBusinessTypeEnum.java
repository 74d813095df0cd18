/*
 * Enumerates the kinds of work an MQ record can carry, from summing summary plans and their offset
 * amounts to generating reports and running local sequential tasks.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 消息业务类型, stored in the businesstype of an MQ record; each consumer applies to one value.
 */
public enum MQBusinessTypeEnum {

    /**
     * Each code is the lowercase snake-case form of the constant name, read through getValue;
     * gen_report and gen_fixed_freq_report are distinct codes, so a record stored under one is not
     * matched by the other.
     */
    FPM_SUMPLAN_SUM("fpm_sumplan_sum", new MultiLangEnumBridge("汇总计划汇总", "MQBusinessTypeEnum_0", "tmc-fpm-common")),
    SUM_OFFSETAMT("sum_offsetamt", new MultiLangEnumBridge("汇总计划内部抵消金额", "MQBusinessTypeEnum_1", "tmc-fpm-common")),
    GEN_REPORT("gen_report", new MultiLangEnumBridge("生成编报", "MQBusinessTypeEnum_2", "tmc-fpm-common")),
    GEN_FIXED_FREQ_REPORT("gen_fixed_freq_report", new MultiLangEnumBridge("按固定频率生成编报", "MQBusinessTypeEnum_3", "tmc-fpm-common")),
    LOCAL_SEQUENT_TASK("local_sequent_task", new MultiLangEnumBridge("本地顺序任务", "MQBusinessTypeEnum_4", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    MQBusinessTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }
}

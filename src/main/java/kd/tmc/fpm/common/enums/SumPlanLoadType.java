package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 汇总计划加载方式 of the summary plan sheet; its name is the operation name shown while loading.
 * The module refers to no constant by name.
 */
public enum SumPlanLoadType {
    ;

    private MultiLangEnumBridge name;

    public String getName() {
        return name.loadKDString();
    }
}

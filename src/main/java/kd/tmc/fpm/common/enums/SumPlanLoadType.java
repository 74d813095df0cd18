package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 汇总计划加载方式 of the summary plan sheet; its name is the operation name shown while loading.
 * The module refers to no constant by name; the form opening the sheet passes LOAD.
 */
public enum SumPlanLoadType {

    LOAD(new MultiLangEnumBridge("加载汇总单", "SumPlanLoadType_0", "tmc-fpm-common"));

    private MultiLangEnumBridge name;

    SumPlanLoadType(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        // The text is looked up on every call rather than once, when the enum loads.
        return name.loadKDString();
    }
}

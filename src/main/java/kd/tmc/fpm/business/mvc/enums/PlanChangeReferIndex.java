/*
 * Lists the reference columns of a plan change sheet. Each constant carries the field key its
 * amount is stored under, a multilingual display name, and a sort number from 1 to 8 that gives
 * its display position.
 */
package kd.tmc.fpm.business.mvc.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 计划调整参考信息: the reference columns of a plan change sheet, shown in the order of sortNo.
 */
public enum PlanChangeReferIndex {

    //本期计划额度
    CURRENTPLANAMT("currentplanamt", new MultiLangEnumBridge("当前计划额度", "PlanChangeReferIndex_0", "tmc-fpm-business"), 1),
    //核定额度
    PLANAMT("planamt", new MultiLangEnumBridge("核定额度", "PlanChangeReferIndex_1", "tmc-fpm-business"), 2),
    //预占用额度
    LOCKAMT("lockamt", new MultiLangEnumBridge("预占用额度", "PlanChangeReferIndex_2", "tmc-fpm-business"), 3),
    //已执行额度
    REALAMT("realamt", new MultiLangEnumBridge("已执行额度", "PlanChangeReferIndex_3", "tmc-fpm-business"), 4),
    //可用额度
    AVAILABLEAMT("availableamt", new MultiLangEnumBridge("可用额度", "PlanChangeReferIndex_4", "tmc-fpm-business"), 5),
    //本次调整额度
    ADJUSTAMT("adjustamt", new MultiLangEnumBridge("本次调整额度", "PlanChangeReferIndex_5", "tmc-fpm-business"), 6),
    //调整后计划额度
    AFTERADJUSTAMT("afteradjustamt", new MultiLangEnumBridge("调整后计划额度", "PlanChangeReferIndex_6", "tmc-fpm-business"), 7),
    //调整后可用额度
    ADJUSTEDAVAILABLEAMT("adjustedavailableamt", new MultiLangEnumBridge("调整后可用额度", "PlanChangeReferIndex_7", "tmc-fpm-business"), 8);

    private final String value;

    /**
     * getName loads the text for the current language on every call rather than caching it.
     */
    private final MultiLangEnumBridge name;

    /**
     * Sort numbers follow declaration order, so ordinal() + 1 equals sortNo. A new constant needs
     * a number of its own to keep the display order.
     */
    private final int sortNo;

    PlanChangeReferIndex(String value, MultiLangEnumBridge name, int sortNo) {
        this.value = value;
        this.name = name;
        this.sortNo = sortNo;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public int getSortNo() {
        return sortNo;
    }
}

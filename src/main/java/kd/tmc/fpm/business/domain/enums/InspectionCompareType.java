/*
 * Names the two kinds of comparison log, pre-occupation and actual occupation, each keyed by a
 * string equal to its constant name and given a localized description.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 比较日志类型
 */
public enum InspectionCompareType {

    PRE_OCCUPY("PRE_OCCUPY", new MultiLangEnumBridge("预占", "InspectionCompareType_0","tmc-fpm-business")),
    ACTUAL_OCCUPY("ACTUAL_OCCUPY", new MultiLangEnumBridge("实占", "InspectionCompareType_1","tmc-fpm-business"));

    private String number;

    private MultiLangEnumBridge multiLangEnumBridge;

    /**
     * Loads the localized label each time it is called.
     */
    public String getDesc() {
        return multiLangEnumBridge.loadKDString();
    }

    InspectionCompareType(String number, MultiLangEnumBridge multiLangEnumBridge){
        this.number = number;
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

}

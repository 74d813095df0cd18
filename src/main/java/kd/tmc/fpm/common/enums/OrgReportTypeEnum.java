/*
 * Lists the six subdivision types of an org report type, from half year down to day, with
 * PeriodType codes and localizable labels.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 编报细分类型, stored in the orgreporttype of an org report type; the values are the numbers of PeriodType.
 */
public enum OrgReportTypeEnum {

    /**
     * Each code here equals the code of the same-named constant in OrgReportTypeCycleEnum, which
     * also has YEAR; mapping a value from this enum to that one by code therefore always finds a
     * match, but a year cycle has no counterpart here.
     */
    HALFYEAR("HY", new MultiLangEnumBridge("半年", "OrgReportTypeEnum_0", "tmc-fpm-common")),
    QUARTER("Q", new MultiLangEnumBridge("季", "OrgReportTypeEnum_1", "tmc-fpm-common")),
    MONTH("M", new MultiLangEnumBridge("月", "OrgReportTypeEnum_2", "tmc-fpm-common")),
    TEN("TD", new MultiLangEnumBridge("旬", "OrgReportTypeEnum_3", "tmc-fpm-common")),
    WEEK("MW", new MultiLangEnumBridge("周", "OrgReportTypeEnum_4", "tmc-fpm-common")),
    DAY("D", new MultiLangEnumBridge("日", "OrgReportTypeEnum_5", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    OrgReportTypeEnum(String value, MultiLangEnumBridge name) {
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

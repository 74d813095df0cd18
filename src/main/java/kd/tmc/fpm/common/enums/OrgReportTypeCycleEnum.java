/*
 * Lists the seven reporting cycles an org report type can use, from year down to day, each coded
 * with a PeriodType number and given a localizable label.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 编报周期, stored in the orgreportcycle of an org report type; the values are the numbers of PeriodType.
 */
public enum OrgReportTypeCycleEnum {

    /**
     * Constants run from longest to shortest period; the codes are not always initials (ten-day is
     * TD, week is MW), so compare against getValue instead of building codes from constant names.
     */
    YEAR("Y", new MultiLangEnumBridge("年", "OrgReportTypeCycleEnum_0", "tmc-fpm-common")),
    HALFYEAR("HY", new MultiLangEnumBridge("半年", "OrgReportTypeCycleEnum_1", "tmc-fpm-common")),
    QUARTER("Q", new MultiLangEnumBridge("季", "OrgReportTypeCycleEnum_2", "tmc-fpm-common")),
    MONTH("M", new MultiLangEnumBridge("月", "OrgReportTypeCycleEnum_3", "tmc-fpm-common")),
    TEN("TD", new MultiLangEnumBridge("旬", "OrgReportTypeCycleEnum_4", "tmc-fpm-common")),
    WEEK("MW", new MultiLangEnumBridge("周", "OrgReportTypeCycleEnum_5", "tmc-fpm-common")),
    DAY("D", new MultiLangEnumBridge("日", "OrgReportTypeCycleEnum_6", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    OrgReportTypeCycleEnum(String value, MultiLangEnumBridge name) {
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

/*
 * Enumerates whether a report has taken effect, using a localized label and a one-letter code from
 * "A" to "D". Code lookups return null on a miss, and unEnableStatus collects every code except
 * the effective one to serve as a filter set.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Arrays;
import java.util.List;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @Description: 过程状态
 */
public enum ReportStatus {

    DISABLE(new MultiLangEnumBridge("未生效/未上报","ReportStatus_0","tmc-fpm-business"),"A"),
    ENABLE(new MultiLangEnumBridge("已生效","ReportStatus_1","tmc-fpm-business"),"B"),
    REPORTING(new MultiLangEnumBridge("上报中","ReportStatus_2","tmc-fpm-business"),"C"),
    BEBACK(new MultiLangEnumBridge("被打回","ReportStatus_3","tmc-fpm-business"),"D"),
    ;

    private MultiLangEnumBridge  name;

    private String val;

    public String getName() {
        return name.loadKDString();
    }

    public String getVal() {
        return val;
    }

    ReportStatus(MultiLangEnumBridge name, String val) {
        this.name = name;
        this.val = val;
    }

    public static String getNameByVal(String val) {
        // Unlike the process-status lookup, the label is mapped before findFirst, but the result
        // is the same: the first matching label or null.
        return Arrays.stream(values()).filter(d -> d.val.equals(val)).map(ReportStatus::getName).findFirst().orElse(null);
    }

    public static ReportStatus getByVal(String val) {
        return Arrays.stream(values()).filter(d -> d.val.equals(val)).findFirst().orElse(null);
    }

    /**
     * Yields "A", "C", "D", meaning every state except ENABLE. Arrays.asList returns a fixed-size
     * list, so callers can read or filter with it but cannot add to it.
     */
    public static List<String> unEnableStatus() {
        return Arrays.asList(DISABLE.getVal(),REPORTING.getVal(),BEBACK.getVal());
    }

}

/*
 * Distinguishes fixed and detail templates by their three-letter stored numbers, "FIX" and "DET".
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Arrays;

/**
 * @Description: 模板类型
 * 固定表和明细表
 */
public enum TemplateType {

    FIXED("FIX"),
    DETAIL("DET"),
    ;
    private String number;

    public String getNumber() {
        return number;
    }

    TemplateType(String number) {
        this.number = number;
    }

    /**
     * Matches ignoring case, so "fix" finds FIXED. The static isFixed and isDetail below compare
     * exactly, so the same "fix" returns false there.
     */
    public static TemplateType getByNumber(String number) {
        return Arrays.stream(values()).filter(d -> d.number.equalsIgnoreCase(number)).findFirst().orElse(null);
    }

    public boolean isDetail() {
        return this == DETAIL;
    }

    public static boolean isDetail(String number) {
        return DETAIL.getNumber().equals(number);
    }

    public boolean isFixed() {
        return this == FIXED;
    }

    public static boolean isFixed(String number) {
        return FIXED.getNumber().equals(number);
    }
}

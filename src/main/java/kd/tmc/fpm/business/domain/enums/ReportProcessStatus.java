/*
 * Defines the three stages a report passes through when it is submitted. Each stage pairs a
 * localized label with a one-letter stored code, and the static lookups turn a stored code back
 * into the constant or its label.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Arrays;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @Description: 上报过程状态
 */
public enum ReportProcessStatus {

    SAVE(new MultiLangEnumBridge("暂存","ReportProcessStatus_0","tmc-fpm-business"),"A"),
    SUBMIT(new MultiLangEnumBridge("已提交","ReportProcessStatus_1","tmc-fpm-business"),"B"),
    AUDIT(new MultiLangEnumBridge("已审核","ReportProcessStatus_2","tmc-fpm-business"),"C"),
    ;

    private MultiLangEnumBridge name;

    private String value;

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }

    ReportProcessStatus(MultiLangEnumBridge name, String value) {
        this.value = value;
        this.name = name;
    }

    /**
     * Scans the constants and compares each stored code against the argument, so an unknown or
     * null code falls through to null instead of throwing.
     */
    public static String getNameByVal(String value) {
        return Arrays.stream(values()).filter(d -> d.value.equals(value)).findFirst()
                .map(ReportProcessStatus::getName).orElse(null);
    }

    public static ReportProcessStatus getStatusByVal(String value) {
        // Same scan as getNameByVal but returns the constant itself; callers must handle null for
        // codes outside "A" to "C".
        return Arrays.stream(values()).filter(d -> d.value.equals(value)).findFirst().orElse(null);
    }

    public boolean isSave() {
        return SAVE == this;
    }
    public boolean isSubmit() {
        return SUBMIT == this;
    }
    public boolean isAudit() {
        return AUDIT == this;
    }

    /**
     * Static variant that accepts a possibly null status and returns false for null, where the
     * instance method would need a non-null receiver.
     */
    public static boolean isSave(ReportProcessStatus status) {
        return SAVE == status;
    }
}

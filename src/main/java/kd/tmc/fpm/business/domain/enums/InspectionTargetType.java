/*
 * Lists the kinds of occupation check that can be run, most tied to the operation they inspect.
 * Seven constants take their value from a PlanExecuteOpType number; for example INSPECT_PREOCCUPY
 * gets "C". The business trace check uses its own string as its value. getNumber returns that
 * value, while a separate code, equal to the constant name, is the key that getByCode searches.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Objects;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 预占实占检查目标类型
 */
public enum  InspectionTargetType implements ITypeEnum{

    /**
     * 预占检查
     */
    INSPECT_PREOCCUPY(PlanExecuteOpType.PRE_OCCUPY_WRITE,
                      new MultiLangEnumBridge("预占检查", "InspectionTargetType_0","tmc-fpm-business"),
                      "INSPECT_PREOCCUPY"),
    /**
     * 取消预占检查
     */
    INSPECT_CANCEL_PREOCCUPY(PlanExecuteOpType.PRE_OCCUPY_DELETE,
                             new MultiLangEnumBridge("取消预占检查", "InspectionTargetType_1","tmc-fpm-business"),
                             "INSPECT_CANCEL_PREOCCUPY"),
    /**
     * 释放预占检查
     */
    INSPECT_RELEASE_PREOCCUPY(PlanExecuteOpType.PRE_OCCUPY_RELEASE,
                              new MultiLangEnumBridge("释放预占检查", "InspectionTargetType_2","tmc-fpm-business"),
                              "INSPECT_RELEASE_PREOCCUPY"),
    /**
     * 实占检查
     */
    INSPECT_ACTUAL_OCCUPY(PlanExecuteOpType.WRITE,
                          new MultiLangEnumBridge("实占（实际扣减）检查", "InspectionTargetType_3","tmc-fpm-business"),
                          "INSPECT_ACTUAL_OCCUPY"),
    /**
     * 取消实占检查
     */
    INSPECT_CANCEL_ACTUAL_OCCUPY(PlanExecuteOpType.CANCEL,
                                 new MultiLangEnumBridge("取消实占（实际扣减）检查", "InspectionTargetType_4","tmc-fpm-business"),
                                 "INSPECT_CANCEL_ACTUAL_OCCUPY"),
    /**
     * 实占返还与实占更新检查
     */
    INSPECT_RELEASE_ACTUAL_OCCUPY(PlanExecuteOpType.RELEASE,
                                  new MultiLangEnumBridge("实占返还/实占更新检查", "InspectionTargetType_5","tmc-fpm-business"),
                                  "INSPECT_RELEASE_ACTUAL_OCCUPY"),
    /**
     * Uses the same description and resource key as the release check above, so both show one
     * label while keeping the distinct values "F" and "G".
     */
    INSPECT_UPDATE_ACTUAL_OCCUPY(PlanExecuteOpType.UPDATE,
                                 new MultiLangEnumBridge("实占返还/实占更新检查", "InspectionTargetType_5","tmc-fpm-business"),
                                 "INSPECT_UPDATE_ACTUAL_OCCUPY"),
    /**
     * 业务链路巡检
     */
    INSPECT_BUSINESS_TRACE("INSPECT_BUSINESS_TRACE",
                           new MultiLangEnumBridge("业务链路巡检", "InspectionTargetType_6","tmc-fpm-business"),
                           "INSPECT_BUSINESS_TRACE");

    private MultiLangEnumBridge description;
    private String code;
    private String value;
    /**
     * Takes the value from the operation's number, so a check's value equals that operation's
     * code; INSPECT_CANCEL_PREOCCUPY, for example, gets "E".
     */
    InspectionTargetType(PlanExecuteOpType planExecuteOpType, MultiLangEnumBridge description, String code) {
        this.value = planExecuteOpType.getNumber();
        this.description = description;
        this.code = code;
    }

    /**
     * Used where no operation backs the check; the value is taken exactly as given.
     */
    InspectionTargetType(String value, MultiLangEnumBridge description, String code) {
        this.value = value;
        this.description = description;
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    /**
     * Reads the text through the bridge's getDescription, where the other enums here call
     * loadKDString.
     */
    public String getDescription() {
        return description.getDescription();
    }

    public String getCode() {
        return code;
    }

    @Override
    public String getNumber() {
        return value;
    }

    /**
     * Scans the constants and compares with Objects.equals, so both a null code and an unknown
     * code return null. The key is code, not value: "INSPECT_PREOCCUPY" finds the first constant,
     * while "C" finds nothing.
     */
    public static InspectionTargetType getByCode(String code) {
        for (InspectionTargetType inspectionTargetType : InspectionTargetType.class.getEnumConstants()) {
            if (Objects.equals(code, inspectionTargetType.getCode())) {
                return inspectionTargetType;
            }
        }
        return null;
    }
}

package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.ExecuteStatusEnum;

/**
 * 执行操作状态 of a plan execute record; the values are those of ExecuteStatusEnum.
 */
public enum PlanExecuteStatus {

    INITIALIZE(ExecuteStatusEnum.INITIALIZE),
    WITHHOLDING(ExecuteStatusEnum.WITHHOLDING),
    SUCCESSFUL(ExecuteStatusEnum.SUCCESSFUL),
    FAILURE(ExecuteStatusEnum.FAILURE);

    private final String value;

    /**
     * The value is the ExecuteStatusEnum value, so both enums read and write the same stored
     * status.
     */
    PlanExecuteStatus(ExecuteStatusEnum statusEnum) {
        this.value = statusEnum.getValue();
    }

    public String getValue() {
        return value;
    }

    /**
     * The status stored under the given value; null when the value is null or unknown.
     */
    public static PlanExecuteStatus getByNumber(String value) {
        for (PlanExecuteStatus status : values()) {
            // equals on the constant's own value takes null safely, so a null or unknown value
            // returns null.
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }

    public boolean isHolding() {
        return this == WITHHOLDING;
    }

    public boolean isSuccess() {
        return this == SUCCESSFUL;
    }

    /**
     * True for WITHHOLDING and SUCCESSFUL. INITIALIZE and FAILURE give false.
     */
    public boolean isSuccessOrHolding() {
        return isSuccess() || isHolding();
    }
}

package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 执行操作 of a plan execute record, stored in planexecuteop; the values are those of
 * PlanExecuteOpType.
 */
public enum ExecutePlanOpTypeEnum {

    /**
     * The single letters are the values kept in planexecuteop. Each must stay unique and
     * unchanged, because get matches them exactly and with case.
     */
    WRITE("A", new MultiLangEnumBridge("实占", "ExecutePlanOpTypeEnum_0", "tmc-fpm-common")),
    CANCEL("B", new MultiLangEnumBridge("实占取消", "ExecutePlanOpTypeEnum_1", "tmc-fpm-common")),
    PREEMPTED_WRITE("C", new MultiLangEnumBridge("预占", "ExecutePlanOpTypeEnum_2", "tmc-fpm-common")),
    PREEMPTED_RELEASE("D", new MultiLangEnumBridge("预占释放", "ExecutePlanOpTypeEnum_3", "tmc-fpm-common")),
    PREEMPTED_DELETE("E", new MultiLangEnumBridge("预占取消", "ExecutePlanOpTypeEnum_4", "tmc-fpm-common")),
    RELEASE("F", new MultiLangEnumBridge("实占返还", "ExecutePlanOpTypeEnum_5", "tmc-fpm-common")),
    UPDATE("G", new MultiLangEnumBridge("实占更新", "ExecutePlanOpTypeEnum_6", "tmc-fpm-common")),
    INSPECT("Z", new MultiLangEnumBridge("业务链路巡检", "ExecutePlanOpTypeEnum_7", "tmc-fpm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    ExecutePlanOpTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The operation stored under the given value; null when the value is null or unknown.
     */
    public static ExecutePlanOpTypeEnum get(String value) {
        for (ExecutePlanOpTypeEnum op : values()) {
            // Comparing from the constant side means a null value gives null instead of throwing.
            if (op.value.equals(value)) {
                return op;
            }
        }
        return null;
    }

    /**
     * The name of the operation stored under the given value; null when none has it.
     */
    public static String getName(String value) {
        // This delegates to get, so both lookups match values the same way.
        ExecutePlanOpTypeEnum op = get(value);
        return op == null ? null : op.getName();
    }

    /**
     * Whether the operation is one of the pre-occupation operations (write, release, delete).
     */
    public static boolean isPreemptedExecuteOp(ExecutePlanOpTypeEnum op) {
        // A null op gives false. WRITE, CANCEL, RELEASE, UPDATE and INSPECT also give false.
        return op == PREEMPTED_WRITE || op == PREEMPTED_RELEASE || op == PREEMPTED_DELETE;
    }
}

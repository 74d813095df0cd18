/*
 * Enumerates the plan execution operations on pre-occupied and actually occupied amounts, each
 * stored as a one-letter value. get turns a stored letter back into its constant. The boolean
 * helpers sort operations into groups such as positive writes, releases, deletions and updates for
 * callers that branch on them. getNumber and getValue return the same letter.
 */
package kd.tmc.fpm.business.domain.enums;

public enum PlanExecuteOpType implements ITypeEnum {

    /**
     * 实占
     */
    WRITE("A"),

    /**
     * 实占取消
     */
    CANCEL("B"),

    /**
     * 预占
     */
    PRE_OCCUPY_WRITE("C"),

    /**
     * 预占释放
     */
    PRE_OCCUPY_RELEASE("D"),

    /**
     * 预占取消
     */
    PRE_OCCUPY_DELETE("E"),

    /**
     * 实占返还
     */
    RELEASE("F"),
    
    /**
     * 实占更新
     */
    UPDATE("G"),

    /**
     * 业务链路巡检
     */
    INSPECT("Z");

    private final String value;

    private PlanExecuteOpType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match, so "A" gives WRITE while "a" finds nothing; null and unknown
     * letters both return null.
     */
    public static PlanExecuteOpType get(String value) {
        if (value == null) {
            return null;
        }

        for (PlanExecuteOpType se : PlanExecuteOpType.values()) {
            if (value.equals(se.getValue())) {
                return se;
            }
        }

        return null;
    }

    @Override
    public String getNumber() {
        return this.value;
    }

    /**
     * 是否是正向操作
     */
    public boolean isPositiveOp() {
        // Only the two operations that add occupation, WRITE and PRE_OCCUPY_WRITE, count as
        // positive; every release, cancel, update and INSPECT does not.
        if (this == WRITE) {
            return true;
        }
        if (this == PRE_OCCUPY_WRITE) {
            return true;
        }

        return false;
    }

    public boolean isOccupy() {
        return this == PRE_OCCUPY_WRITE;
    }

    public boolean isOccupyCancel() {
        return this == PRE_OCCUPY_DELETE;
    }

    /**
     * 是否释放合并
     * @return
     */
    public boolean isRelease() {
        // Covers both release kinds, pre-occupation release "D" and actual return "F", but not
        // UPDATE.
        return this == PRE_OCCUPY_RELEASE || this == RELEASE;
    }

    /**
     * 是否取消
     * @return
     */
    public boolean isDelete() {
        // Covers cancelling a pre-occupation ("E") and cancelling an actual occupation ("B").
        return this == PRE_OCCUPY_DELETE || this == CANCEL;
    }

    public boolean isOccupyRelease() {
        return this == PRE_OCCUPY_RELEASE;
    }

    public boolean isWrite() {
        return this == WRITE;
    }

    public boolean isOccupyOp() {
        // Holds the three pre-occupation operations; the actual-occupation operations and INSPECT
        // fall outside this group.
        return this == PRE_OCCUPY_WRITE || this == PRE_OCCUPY_DELETE || this == PRE_OCCUPY_RELEASE;
    }

    /**
     * 是否更新
     * @return
     */
    public boolean isUpdate() {
        return this == UPDATE;
    }

    /**
     * 是否实占返还
     * @return
     */
    public boolean isActRelease(){
        return this == RELEASE;
    }

    /**
     * 是否实占返还、更新或巡检
     * @return
     */
    public boolean isReleaseOrUpdateOrInspect() {
        // Differs from isReleaseOrUpdate below only in also accepting INSPECT.
        return isUpdate() || isActRelease() || this == INSPECT;
    }

    /**
     * 是否释放或更新
     * @return
     */
    public boolean isReleaseOrUpdate() {
        return isUpdate() || isActRelease();
    }
}

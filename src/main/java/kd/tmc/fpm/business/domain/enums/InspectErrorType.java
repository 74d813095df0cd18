/*
 * Classifies errors found when checking pre-occupation and actual-occupation records, each
 * constant using its own name as number and carrying a localized label. One group names anomalies
 * such as repeated writes or excess releases. The other names per-operation failures, which
 * getInspectErrorTypeByPlanExecuteOp picks from a PlanExecuteOpType. Callers read the stable key
 * through getNumber and the display text through getErrorMessage.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 预占实占检查异常分类
 */
public enum  InspectErrorType implements ITypeEnum{

    REPEAT_OCCUPY_WRITE("REPEAT_OCCUPY_WRITE",new MultiLangEnumBridge("重复预占/实占", "InspectErrorType_0","tmc-fpm-business")),
    OVERAGE_OCCUPY_RELEASE("OVERAGE_OCCUPY_RELEASE",new MultiLangEnumBridge("预占释放超额", "InspectErrorType_1","tmc-fpm-business")),
    OVERAGE_ACTUAL_RELEASE("OVERAGE_ACTUAL_RELEASE",new MultiLangEnumBridge("实占返还超额", "InspectErrorType_2","tmc-fpm-business")),
    NOT_RELEASE_OCCUPY("NOT_RELEASE_OCCUPY",new MultiLangEnumBridge("未释放预占", "InspectErrorType_3","tmc-fpm-business")),
    RELEASE_ERROR("RELEASE_ERROR",new MultiLangEnumBridge("释放额度不正确", "InspectErrorType_4","tmc-fpm-business")),

    /**
     * The constants from here on match the seven operations handled in
     * getInspectErrorTypeByPlanExecuteOp, one each.
     */
    OCCUPY_ERROR("OCCUPY_ERROR",new MultiLangEnumBridge("预占异常", "InspectErrorType_5","tmc-fpm-business")),
    OCCUPY_CANCEL_ERROR("OCCUPY_CANCEL_ERROR",new MultiLangEnumBridge("取消预占异常", "InspectErrorType_6","tmc-fpm-business")),
    OCCUPY_RELEASE_ERROR("OCCUPY_RELEASE_ERROR",new MultiLangEnumBridge("释放预占异常", "InspectErrorType_7","tmc-fpm-business")),
    ACTUAL_ERROR("ACTUAL_ERROR",new MultiLangEnumBridge("实占异常", "InspectErrorType_8","tmc-fpm-business")),
    ACTUAL_CANCEL_ERROR("ACTUAL_CANCEL_ERROR",new MultiLangEnumBridge("取消实占异常", "InspectErrorType_9","tmc-fpm-business")),
    ACTUAL_RELEASE_ERROR("ACTUAL_RELEASE_ERROR",new MultiLangEnumBridge("实占返还异常", "InspectErrorType_10","tmc-fpm-business")),
    ACTUAL_UPDATE_ERROR("ACTUAL_UPDATE_ERROR",new MultiLangEnumBridge("实占更新异常", "InspectErrorType_11","tmc-fpm-business"));

    private String number;

    /**
     * Returns the bridge without resolving it; getErrorMessage below resolves it to text.
     */
    public MultiLangEnumBridge getMessage() {
        return message;
    }

    private MultiLangEnumBridge message;

    InspectErrorType(String number, MultiLangEnumBridge message) {
        this.number = number;
        this.message = message;
    }

    public String getErrorMessage() {
        return this.message.loadKDString();
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * Maps each write, cancel, release and update operation to its error kind; for example
     * PRE_OCCUPY_RELEASE (value "D") gives OCCUPY_RELEASE_ERROR. INSPECT has no mapping and
     * reaches the default branch, which throws KDBizException. A null argument fails at the switch
     * with NullPointerException before any branch runs.
     */
    public static InspectErrorType getInspectErrorTypeByPlanExecuteOp(PlanExecuteOpType planExecuteOpType){
        switch (planExecuteOpType){
            case PRE_OCCUPY_WRITE:
                return OCCUPY_ERROR;
            case PRE_OCCUPY_DELETE:
                return OCCUPY_CANCEL_ERROR;
            case PRE_OCCUPY_RELEASE:
                return OCCUPY_RELEASE_ERROR;
            case WRITE:
                return ACTUAL_ERROR;
            case CANCEL:
                return ACTUAL_CANCEL_ERROR;
            case RELEASE:
                return ACTUAL_RELEASE_ERROR;
            case UPDATE:
                return ACTUAL_UPDATE_ERROR;
            default:
                throw new KDBizException("unknown PlanExecuteOpType:" + planExecuteOpType);
        }
    }
}

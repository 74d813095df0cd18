/*
 * Lists the lifecycle states of a background task, each carrying a localized label. The labels are
 * built by private factory methods, and the stored form of a status is its Java constant name,
 * which getByName resolves back.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 任务状态
 * */
public enum TaskStatus {

    /**
     * 待执行
     * */
    WAITING(getWaitCn()),

    /**
     * 执行中
     * */
    HANDLING(getHandleCn()),

    /**
     * 待重试
     * */
    RETRYING(new MultiLangEnumBridge()),

    /**
     * 处理完成
     * */
    DONE(getDoneCn()),

    /**
     * 处理失败
     * */
    FAILED(getFailedCn()),

    ;


    private static MultiLangEnumBridge getWaitCn() {
        return new MultiLangEnumBridge("待执行","TaskStatus_1","tmc-fpm-business");
    }

    private static MultiLangEnumBridge getHandleCn() {
        return new MultiLangEnumBridge("执行中","TaskStatus_2","tmc-fpm-business");
    }

    private static MultiLangEnumBridge getDoneCn() {
        return new MultiLangEnumBridge("执行完成","TaskStatus_3","tmc-fpm-business");
    }

    private static MultiLangEnumBridge getFailedCn() {
        return new MultiLangEnumBridge("失败","TaskStatus_4","tmc-fpm-business");
    }



    /**
     * Holds the label bridge; RETRYING gets one made with the no-argument constructor, so its text
     * comes from whatever that default bridge loads.
     */
    private final MultiLangEnumBridge text;

    TaskStatus(MultiLangEnumBridge text) {
        this.text = text;
    }

    /**
     * Loads the localized text on each call rather than caching it, so the current locale applies.
     */
    public String getText() {
        return this.text.loadKDString();
    }

    /**
     * Matches on the constant name, for example "DONE". Unlike valueOf, it returns null for an
     * unknown or null name instead of throwing.
     */
    public static TaskStatus getByName(String name) {
        for (TaskStatus type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}

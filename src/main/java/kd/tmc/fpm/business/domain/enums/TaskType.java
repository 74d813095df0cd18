/*
 * Names the kinds of background tasks the business layer schedules, each with a localized label.
 * Only the first two constants build a bridge with text; the others use a no-argument bridge.
 * getByName resolves a stored constant name back to the type.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description 任务类型
 */
public enum TaskType {

    /** 上报计划调整任务 */
    REPORT_PLAN_CHANGE_TASK(getReportPlanChangeTaskCn()),

    /** 更新未完全核定的核定记录任务 */
    UN_COMPLETE_APPROVED_RECORD_UPDATE_TASK(getUnCompleteApprovedRecordUpdateTask()),

    /** 上报计划审核 */
    REPORT_PLAN_AUDIT(new MultiLangEnumBridge()),

    /** 上报计划反审核 */
    REPORT_PLAN_UN_AUDIT(new MultiLangEnumBridge()),

    /** 上报准备 */
    REPORT_PREPARE(new MultiLangEnumBridge()),

    /** 任务清理 */
    TASK_CLEAN(new MultiLangEnumBridge()),

    ;


    private final MultiLangEnumBridge text;

    TaskType(MultiLangEnumBridge text) {
        this.text = text;
    }

    /**
     * Reads the label through the bridge each time; types built with the empty bridge return
     * whatever that default yields.
     */
    public String getText() {
        return this.text.loadKDString();
    }

    private static MultiLangEnumBridge getReportPlanChangeTaskCn() {
        return new MultiLangEnumBridge("计划调整任务","TaskType_1","tmc-fpm-business");
    }

    private static MultiLangEnumBridge getUnCompleteApprovedRecordUpdateTask() {
        return new MultiLangEnumBridge("更新未完全核定的核定记录任务","TaskType_2","tmc-fpm-business");
    }

    /**
     * Compares against name(), so "TASK_CLEAN" matches while a label does not; returns null rather
     * than throwing when nothing matches.
     */
    public static TaskType getByName(String name) {
        for (TaskType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}

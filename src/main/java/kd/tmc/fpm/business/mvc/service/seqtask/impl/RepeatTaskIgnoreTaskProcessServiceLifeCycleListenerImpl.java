/*
 * Marks repeat tasks in a batch as ignored. Walking the list in order, it keeps the first
 * non-ignored record for each object id and flags later records with the same id.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessServiceLifeCycleListener;

/**
 * 计划任务队列中重复的任务进行忽略
 */
public class RepeatTaskIgnoreTaskProcessServiceLifeCycleListenerImpl implements TaskProcessServiceLifeCycleListener {
    @Override
    public void initialize(List<TaskRecord> taskRecordList) {
        if (EmptyUtil.isEmpty(taskRecordList)) {
            return;
        }
        // 同一对象的多条任务只保留第一条，其余标记为忽略
        Set<Long> objectIds = new HashSet<>(16);
        for (TaskRecord taskRecord : taskRecordList) {
            // 已忽略的任务跳过
            if (taskRecord.isIgnore()) {
                continue;
            }
            // add returns false for an id already seen, so object ids 7, 7, 9 give ignore flags
            // false, true, false; records skipped above never claim an id.
            boolean isRepeatTask = !objectIds.add(taskRecord.getObjectId());
            taskRecord.setIgnore(isRepeatTask);
        }
    }
}

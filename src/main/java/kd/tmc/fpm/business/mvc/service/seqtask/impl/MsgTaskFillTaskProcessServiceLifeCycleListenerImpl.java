/*
 * Swaps the full payload of message-backed tasks into their records before processing and strips
 * it out afterwards. initialize collects each record whose task params carry a non-empty msgId and
 * reads the matching tmc_mq_record rows. It deserializes each stored message info as a task record
 * and writes that record's params, plus the msgId, into the local record's taskInfo. done then
 * rewrites the taskInfo of every collected record to JSON that holds only the msgId. This requires
 * initialize to run before done on the same instance.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessServiceLifeCycleListener;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.property.TMCMQRecordProp;

public class MsgTaskFillTaskProcessServiceLifeCycleListenerImpl implements TaskProcessServiceLifeCycleListener {
    /**
     * Holds the records collected by initialize; done walks this list, which ties the two calls
     * together.
     */
    private final List<TaskRecord> msgTaskRecordList = new ArrayList<>(16);
    @Override
    public void initialize(List<TaskRecord> taskRecordList) {
        List<Long> msgIdList = new ArrayList<>(16);
        for (TaskRecord taskRecord : taskRecordList) {
            Map<String, Object> taskParams = taskRecord.getTaskParams();
            String msgIdStr = StringHelper.getStringValue(taskParams.get("msgId"));
            // A record without a msgId keeps its taskInfo and is not rewritten by done.
            if (EmptyUtil.isEmpty(msgIdStr)) {
                continue;
            }
            // A msgId that is not a numeric string makes Long.valueOf throw.
            msgIdList.add(Long.valueOf(msgIdStr));
            msgTaskRecordList.add(taskRecord);
        }
        if (EmptyUtil.isEmpty(msgIdList)) {
            return;
        }
        String selectFields = String.join(",", TMCMQRecordProp.HEAD_MSGINFO_TAG, "id");
        DynamicObjectCollection query = QueryServiceHelper.query("tmc_mq_record", selectFields,
                new QFilter[]{new QFilter("id", "in", msgIdList)});
        // When no rows match, every taskInfo stays as it was, but the records are already in the
        // list that done rewrites.
        if (EmptyUtil.isEmpty(query)) {
            return;
        }
        // Keys are the id as a string, so id 1001 becomes "1001" and matches the msgId string read
        // from params; on a duplicate id the first content is kept.
        Map<String, String> msgContentMap = query.stream().collect(Collectors.toMap(dy -> dy.getLong("id") + "", dy -> dy.getString(TMCMQRecordProp.HEAD_MSGINFO_TAG), (a, b) -> a));
        for (TaskRecord taskRecord : msgTaskRecordList) {
            Map<String, Object> taskParams = taskRecord.getTaskParams();
            String msgIdStr = StringHelper.getStringValue(taskParams.get("msgId"));
            String content = msgContentMap.get(msgIdStr);
            // A record with no row or empty content keeps its current taskInfo.
            if (EmptyUtil.isEmpty(content)) {
                continue;
            }
            TaskRecord realTaskRecord = SerializationUtils.fromJsonString(content, TaskRecord.class);
            Map<String, Object> realTaskParams = realTaskRecord.getTaskParams();
            // The msgId is put back into the loaded params so it can still be read from the record
            // after taskInfo is replaced, which done relies on.
            realTaskParams.put("msgId", msgIdStr);
            taskRecord.setTaskInfo(SerializationUtils.toJsonString(realTaskParams));
        }
    }

    @Override
    public void done() {
        for (TaskRecord taskRecord : msgTaskRecordList) {
            Map<String, Object> taskParams = taskRecord.getTaskParams();
            taskRecord.setTaskInfo(SerializationUtils.toJsonString(Collections.singletonMap("msgId", taskParams.get("msgId"))));
        }
    }
}

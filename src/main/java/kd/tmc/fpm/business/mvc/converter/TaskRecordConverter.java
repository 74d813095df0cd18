/*
 * Maps task records between the TaskRecord model and fpm_taskrecord DynamicObjects in both
 * directions through two static convert overloads. Reading copies every field, including
 * createtime. Writing always builds a new object, copies the id from the model and leaves
 * createtime unset.
 */
package kd.tmc.fpm.business.mvc.converter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;

public class TaskRecordConverter {
    public static TaskRecord convert(DynamicObject task) {

        TaskRecord taskRecord = new TaskRecord();
        taskRecord.setId(task.getLong("id"));
        taskRecord.setName(task.getString("name"));
        taskRecord.setTaskNum(task.getInt("tasknum"));
        taskRecord.setTaskType(task.getString("tasktype"));
        taskRecord.setStatus(task.getString("status"));
        taskRecord.setTaskInfo(task.getString("taskinfo"));
        // The error message is read from the errormsg_tag field.
        taskRecord.setErrorMsg(task.getString("errormsg_tag"));
        taskRecord.setGroupId(task.getString("groupid"));
        taskRecord.setCreateTime(task.getDate("createtime"));
        taskRecord.setObjectId(task.getLong("objectid"));
        taskRecord.setObjectEntityNumber(task.getString("objectentitynumber"));
        taskRecord.setRetry(task.getInt("retry"));
        return taskRecord;
    }

    public static DynamicObject convert(TaskRecord task) {

        // A new object is always built, not loaded, and the model's id is set on it directly.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpm_taskrecord");
        dynamicObject.set("id", task.getId());
        dynamicObject.set("name", task.getName());
        dynamicObject.set("tasknum", task.getTaskNum());
        dynamicObject.set("tasktype", task.getTaskType());
        dynamicObject.set("status", task.getStatus());
        dynamicObject.set("taskinfo", task.getTaskInfo());
        dynamicObject.set("errormsg_tag", task.getErrorMsg());
        dynamicObject.set("groupid", task.getGroupId());
        dynamicObject.set("objectid", task.getObjectId());
        dynamicObject.set("objectentitynumber", task.getObjectEntityNumber());
        dynamicObject.set("retry", task.getRetry());
        return dynamicObject;
    }
}

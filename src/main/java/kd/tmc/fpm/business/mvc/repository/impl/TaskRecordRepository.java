/*
 * Reads and writes task records in the fpm_taskrecord entity. The criteria-based queries build an
 * ANDed list of QFilters from whichever arguments are present and return an empty or false result
 * when none are. Those loads are capped at 10 rows unless a size is given. Writes convert a
 * TaskRecord to a DynamicObject and stamp the current user as modifier, and also as creator on
 * save, before calling the platform save helpers. isRepeat checks whether a waiting, handling or
 * retrying task already exists for an object.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.converter.TaskRecordConverter;
import kd.tmc.fpm.business.mvc.repository.ITaskRecordRepository;
import kd.tmc.fpm.business.mvc.service.dto.TaskRecordQueryParamsDTO;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.property.TaskRecordProp;
import kd.tmc.fpm.common.utils.FpmAssertUtil;
import kd.tmc.fpm.common.utils.NumberUtils;

public class TaskRecordRepository implements ITaskRecordRepository {

    @Override
    public TaskRecord loadSingleById(Long taskId) {
        FpmAssertUtil.isNotNull(taskId, "taskId is null");
        // queryOne yields null when no row has this id, and that null is returned as is.
        DynamicObject taskRecordObj = QueryServiceHelper.queryOne("fpm_taskrecord", TaskRecordProp.SELECT_PROP, new QFilter[]{
                new QFilter("id", "=", taskId)
        });
        if (Objects.isNull(taskRecordObj)) {
            return null;
        }
        return TaskRecordConverter.convert(taskRecordObj);
    }

    @Override
    public List<TaskRecord> loadTaskByParam(Long taskId, String status, String taskType, String groupId, Integer maxSize, String orderBy) {
        List<QFilter> qFilters = new ArrayList<>(4);
        // A taskId of zero or below is ignored, the same as null.
        if (Objects.nonNull(taskId) && NumberUtils.greaterThan(taskId, 0L)) {
            qFilters.add(new QFilter("id", "=", taskId));
        }
        if (EmptyUtil.isNoEmpty(status)) {
            qFilters.add(new QFilter("status", "=", status));
        }
        if (EmptyUtil.isNoEmpty(taskType)) {
            qFilters.add(new QFilter("tasktype", "=", taskType));
        }
        if (EmptyUtil.isNoEmpty(groupId)) {
            qFilters.add(new QFilter("groupid", "=", groupId));
        }
        // With no criteria at all, an empty list is returned instead of querying every record.
        if (CollectionUtils.isEmpty(qFilters)) {
            return Lists.newArrayListWithCapacity(0);
        }
        // An empty maxSize, as judged by EmptyUtil, means at most 10 rows.
        if (EmptyUtil.isEmpty(maxSize)) {
            maxSize = 10;
        }
        DynamicObjectCollection queryResult = QueryServiceHelper.query("fpm_taskrecord", TaskRecordProp.SELECT_PROP, qFilters.toArray(new QFilter[0]), orderBy, maxSize);
        if (CollectionUtils.isEmpty(queryResult)) {
            return Lists.newArrayListWithCapacity(0);
        }
        return queryResult.stream().map(TaskRecordConverter::convert).collect(Collectors.toList());
    }

    @Override
    public boolean existByParam(Long taskId, String status, String taskType, String groupId) {
        List<QFilter> qFilters = new ArrayList<>(4);
        if (Objects.nonNull(taskId) && NumberUtils.greaterThan(taskId, 0L)) {
            qFilters.add(new QFilter("id", "=", taskId));
        }
        if (EmptyUtil.isNoEmpty(status)) {
            qFilters.add(new QFilter("status", "=", status));
        }
        if (EmptyUtil.isNoEmpty(taskType)) {
            qFilters.add(new QFilter("tasktype", "=", taskType));
        }
        if (EmptyUtil.isNoEmpty(groupId)) {
            qFilters.add(new QFilter("groupid", "=", groupId));
        }
        // No criteria means false rather than checking whether any record exists.
        if (CollectionUtils.isEmpty(qFilters)) {
            return false;
        }
        return QueryServiceHelper.exists("fpm_taskrecord", qFilters.toArray(new QFilter[0]));
    }

    @Override
    public void saveTask(TaskRecord task) {
        FpmAssertUtil.isNotNull(task, "task is null");
        // The id must be set before converting, since the saved object takes its id from the task.
        FpmAssertUtil.isNotNull(task.getId(), "task id is null");
        DynamicObject dynamicObject = TaskRecordConverter.convert(task);
        // Overwrites creator and modifier with the current user, whatever the converter set.
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    @Override
    public void updateTask(TaskRecord task) {
        FpmAssertUtil.isNotNull(task, "task is null");
        FpmAssertUtil.isNotNull(task.getId(), "task id is null");
        DynamicObject dynamicObject = TaskRecordConverter.convert(task);
        // Only modifier is stamped here; creator stays as converted from the task.
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
    }

    @Override
    public void batchUpdateTask(List<TaskRecord> recordList) {
        FpmAssertUtil.isNotEmpty(recordList, "recordList is null");
        // The user id is read once and applied to every record in the batch.
        long currUserId = RequestContext.get().getCurrUserId();
        List<DynamicObject> tasks = recordList.stream().map(item -> {
            DynamicObject convert = TaskRecordConverter.convert(item);
            convert.set("modifier", currUserId);
            return convert;
        }).collect(Collectors.toList());
        SaveServiceHelper.update(tasks.toArray(new DynamicObject[0]));
    }

    @Override
    public void batchDeleteTaskByIds(List<Long> taskIdList) {
        FpmAssertUtil.isNotEmpty(taskIdList, "taskIdList is empty");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fpm_taskrecord");
        // Deletes by primary key through the entity's metadata; the list must be non-empty.
        DeleteServiceHelper.delete(dataEntityType, taskIdList.toArray());
    }

    @Override
    public List<TaskRecord> load(List<Long> taskIds) {
        // A null or empty id list returns a new empty list without querying.
        if (EmptyUtil.isEmpty(taskIds)) {
            return new ArrayList<>(1);
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_taskrecord", TaskRecordProp.SELECT_PROP, new QFilter[]{
                new QFilter("id", "in", taskIds)
        });
        if (Objects.isNull(dynamicObjectCollection)) {
            return new ArrayList<>(1);
        }
        return dynamicObjectCollection.stream().map(TaskRecordConverter::convert).collect(Collectors.toList());
    }

    @Override
    public boolean isRepeat(Long objectId, String objectTypeNumber) {
        // A missing objectId returns false without querying.
        if (EmptyUtil.isEmpty(objectId)) {
            return false;
        }
        // Only these three states count as an open task, so finished tasks never make a repeat.
        List<String> status = ListHelper.asList(TaskStatus.WAITING.name(), TaskStatus.HANDLING.name(), TaskStatus.RETRYING.name());
        QFilter qFilter = new QFilter("objectid", "=", objectId)
                .and("objectentitynumber", "=", objectTypeNumber)
                .and("status", "in", status);
        return QueryServiceHelper.exists("fpm_taskrecord", new QFilter[]{qFilter});
    }

    @Override
    public List<TaskRecord> loadTaskByParamsCompatible(TaskRecordQueryParamsDTO queryParamsDTO) {
        FpmAssertUtil.isNotNull(queryParamsDTO, "query param is null");
        List<QFilter> qFilters = new ArrayList<>(8);
        // The single status and the status list each add their own filter, and they are ANDed, so
        // a status not in the list matches no rows.
        if (EmptyUtil.isNoEmpty(queryParamsDTO.getTaskId())) {
            qFilters.add(new QFilter("id", "=", queryParamsDTO.getTaskId()));
        }
        if (EmptyUtil.isNoEmpty(queryParamsDTO.getStatus())) {
            qFilters.add(new QFilter("status", "=", queryParamsDTO.getStatus().name()));
        }
        if (EmptyUtil.isNoEmpty(queryParamsDTO.getTaskType())) {
            qFilters.add(new QFilter("tasktype", "=", queryParamsDTO.getTaskType().name()));
        }
        if (EmptyUtil.isNoEmpty(queryParamsDTO.getGroupId())) {
            qFilters.add(new QFilter("groupid", "=", queryParamsDTO.getGroupId()));
        }
        if (EmptyUtil.isNoEmpty(queryParamsDTO.getTaskStatusList())) {
            // Null entries are dropped before taking enum names.
            List<String> statusList = queryParamsDTO.getTaskStatusList().stream().filter(Objects::nonNull).map(Enum::name).collect(Collectors.toList());
            qFilters.add(new QFilter("status", "in", statusList));
        }
        if (CollectionUtils.isEmpty(qFilters)) {
            return Lists.newArrayListWithCapacity(0);
        }
        // The retry filter is added after the emptiness check, so it never counts as a criterion
        // by itself. The default limit is 8, and retry <= 7 keeps records whose retry count is 0
        // to 7.
        int retry = EmptyUtil.isEmpty(queryParamsDTO.getRetry()) ? 8 : queryParamsDTO.getRetry();
        qFilters.add(new QFilter("retry", "<=", retry - 1));
        // Defaults to 10 rows when no size is given.
        int maxSize = EmptyUtil.isEmpty(queryParamsDTO.getMaxSize()) ? 10 : queryParamsDTO.getMaxSize();
        DynamicObjectCollection queryResult = QueryServiceHelper.query("fpm_taskrecord", TaskRecordProp.SELECT_PROP, qFilters.toArray(new QFilter[0]), queryParamsDTO.getOrderBy(), maxSize);
        if (CollectionUtils.isEmpty(queryResult)) {
            return Lists.newArrayListWithCapacity(0);
        }
        return queryResult.stream().map(TaskRecordConverter::convert).collect(Collectors.toList());
    }
}

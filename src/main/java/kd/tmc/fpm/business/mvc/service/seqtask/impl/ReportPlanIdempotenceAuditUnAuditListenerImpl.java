/*
 * Skips tasks whose report already has the status the task would produce. Records are grouped by
 * object id, and the billstatus of the fpm_report rows for those ids is read. Every record in a
 * group whose report already has the expected status is flagged ignored and logged.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessServiceLifeCycleListener;

public class ReportPlanIdempotenceAuditUnAuditListenerImpl implements TaskProcessServiceLifeCycleListener {
    private static final Log logger = LogFactory.getLog(ReportPlanIdempotenceAuditUnAuditListenerImpl.class);
    @Override
    public void initialize(List<TaskRecord> taskRecordList) {
        if (EmptyUtil.isEmpty(taskRecordList)) {
            return;
        }
        Map<Long, List<TaskRecord>> map = taskRecordList.stream().collect(Collectors.groupingBy(TaskRecord::getObjectId));
        String selectFields = String.join(",", "id", "billstatus");
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_report", selectFields, new QFilter[]{new QFilter("id", "in", map.keySet())});
        Map<Long, String> stringMap = dynamicObjectCollection.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("billstatus")));
        // The expected status comes from the first record alone: SAVE for an un-audit batch and
        // AUDIT for any other type, so the whole batch is judged by one task type.
        TaskRecord taskRecord = taskRecordList.get(0);
        String taskType = taskRecord.getTaskType();
        String exceptStatus = Objects.equals(taskType, TaskType.REPORT_PLAN_UN_AUDIT.name()) ? ReportProcessStatus.SAVE.getValue() : ReportProcessStatus.AUDIT.getValue();
        for (Map.Entry<Long, List<TaskRecord>> entry : map.entrySet()) {
            // A report missing from the query gives a null status here.
            String billStatus = stringMap.get(entry.getKey());
            if (!Objects.equals(billStatus, exceptStatus)) {
                continue;
            }
            logger.info("业务对象：{}为重复执行的任务，同对象同类型的任务已有别的任务执行完成。", entry.getKey());
            List<TaskRecord> taskRecords = entry.getValue();
            // Only sets flags to true, so records that are already ignored stay ignored.
            taskRecords.forEach(tr -> tr.setIgnore(true));

        }
    }

    /**
     * Nothing to release, since initialize keeps no state in this instance.
     */
    @Override
    public void done() {

    }
}

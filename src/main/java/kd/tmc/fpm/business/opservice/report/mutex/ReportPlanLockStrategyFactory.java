/*
 * Rebuilds a single lock request from a queued task record and returns a ReportMutexLockService
 * for it. The report plan number and id come from the task's JSON info, and the lock key is the
 * task's group id. The summary record for that id is read back from fpm_reportplansum so the
 * request carries its number, org, period and system.
 */
package kd.tmc.fpm.business.opservice.report.mutex;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.helper.StringHelper;

public class ReportPlanLockStrategyFactory implements ILockStrategyFactory {

    @Override
    public ILockStrategy getLockStrategy(List<TaskRecord> taskRecordList) {
        if (EmptyUtil.isEmpty(taskRecordList)) {
            throw new KDBizException("taskRecordList is empty.");
        }

        // Only the first task record is used; any others in the list are ignored.
        TaskRecord taskRecord = taskRecordList.get(0);

        String taskInfo = taskRecord.getTaskInfo();


        Map<String,Object> jsonMap = SerializationUtils.fromJsonString(taskInfo, Map.class);

        MutexRequestInfo mutexRequestInfo = new MutexRequestInfo();

        // 填报方案编号
        mutexRequestInfo.setReportPlanNo(StringHelper.getStringValue(jsonMap.get("reportPlanNo")));

        String reportPlanIdStr = StringHelper.getStringValue(jsonMap.get("reportPlanId"));

        // 填报方案id
        Long reportPlanId = EmptyUtil.isEmpty(reportPlanIdStr) ? 0L : Long.parseLong(reportPlanIdStr);

        mutexRequestInfo.setReportPlanId(reportPlanId);

        // The group id is treated as the summary record id and must parse as a long for the query
        // below.
        mutexRequestInfo.setWaitLockReportId(taskRecord.getGroupId());

        String selectFields = String.join(",",
                "bodysys", "billno",
                "id", "reporttype",
                "reportperiod", "reportorg");

        QFilter qFilter = new QFilter("id", "=", Long.valueOf(mutexRequestInfo.getWaitLockReportId()));

        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(
                "fpm_reportplansum", selectFields, new QFilter[]{qFilter});

        // A group id with no matching summary record stops the build with a KDBizException.
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            throw new KDBizException("");
        }

        DynamicObject sumRecordDy = dynamicObjectCollection.get(0);
        SumPlanRecord sumPlanRecord = new SumPlanRecord();
        sumPlanRecord.setReportPeriod(sumRecordDy.getLong("reportperiod"));
        sumPlanRecord.setReportOrg(sumRecordDy.getLong("reportorg"));
        sumPlanRecord.setId(sumRecordDy.getLong("id"));
        sumPlanRecord.setNumber(sumRecordDy.getString("billno"));
        sumPlanRecord.setSystemId(sumRecordDy.getLong("bodysys"));

        mutexRequestInfo.setSumPlanRecord(sumPlanRecord);
        return new ReportMutexLockService(ListHelper.asList(mutexRequestInfo));
    }
}

/*
 * Audits a report plan as a queued task and also serves as its own lifecycle listener. initialize
 * uses the first record's systemId to load the fund plan system. It puts that system into
 * FpmContext, together with a map from dimension member id to member. doProcess adds the period id
 * to the context and runs the audit; on success it sets the report's bill status to audited. done
 * clears the context. The listener list puts this instance first, then the repeat-task filter,
 * then the check that skips reports already in the target status.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessServiceLifeCycleListener;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class ReportPlanAuditTaskProcessServiceImpl implements TaskProcessService, TaskProcessServiceLifeCycleListener {
    private final ReportBizService reportBizService = new ReportBizService();
    private final IDataSaveService dataSaveService = new DataSaveServiceImpl();

    /**
     * Requires reportPlanId, sumOrgId and periodId in the taskInfo JSON; subIdList is optional.
     */
    @Override
    public void doProcess(TaskRecord taskRecord) {
        String taskInfo = taskRecord.getTaskInfo();
        Map<String, Object> params = SerializationUtils.fromJsonString(taskInfo, HashMap.class);
        String reportIdStr = StringHelper.getStringValue(params.get("reportPlanId"));
        FpmAssertUtil.isNotBlank(reportIdStr, "reportId is empty.");
        String sumOrgId = StringHelper.getStringValue(params.get("sumOrgId"));
        FpmAssertUtil.isNotBlank(sumOrgId, "sumOrgId is empty.");
        String subIdListStr = StringHelper.getStringValue(params.get("subIdList"));
        String[] split = StringHelper.split(subIdListStr, new String[0]);
        // Blank parts are dropped before parsing, and a non-numeric part makes parseLong throw.
        List<Long> subIdList = Arrays.stream(split).filter(EmptyUtil::isNoEmpty).map(Long::parseLong).collect(Collectors.toList());

        String periodIdStr = StringHelper.getStringValue(params.get("periodId"));
        FpmAssertUtil.isNotBlank(periodIdStr, "periodId is empty.");
        // The period id must be a numeric string and is placed in FpmContext before auditReport
        // runs.
        FpmContext.get().put("periodId", Long.parseLong(periodIdStr));
        long reportId = Long.parseLong(reportIdStr);
        FpmOperateResult<Void> operateResult = reportBizService.auditReport(reportId, subIdList, Long.parseLong(sumOrgId), true);
        // A failed result becomes an exception whose message joins the result messages with
        // semicolons, so ["a", "b"] gives "a;b"; a null list gives an empty message.
        if (!operateResult.isSuccess()) {
            throw new KDBizException(String.join(";",
                    CommonUtils.getOrDefault(operateResult.getMessageList(), new ArrayList<>(1))));
        }
        // Reached only after a successful audit; the binder adds the status before the id to match
        // the order of the two placeholders in the SQL.
        dataSaveService.updateAndCheckResult(() -> "update t_fpm_report set fbillstatus=? where fid=?",
                Collections.singletonList(reportId), (t, d) -> {
                    d.add(ReportProcessStatus.AUDIT.getValue());
                    d.add(t);
                });
    }

    @Override
    public TaskType getTaskType() {
        return null;
    }

    @Override
    public void initialize(List<TaskRecord> taskRecordList) {
        if (EmptyUtil.isEmpty(taskRecordList)) {
            return;
        }
        // The whole batch shares the system loaded from the first record's systemId.
        TaskRecord taskRecord = taskRecordList.get(0);
        FpmContext fpmContext = FpmContext.get();
        Map<String, Object> params = taskRecord.getTaskParams();
        String systemIdStr = StringHelper.getStringValue(params.get("systemId"));
        FpmAssertUtil.isNotBlank(systemIdStr, "systemId is empty.");
        long systemId = Long.parseLong(systemIdStr);
        FundPlanSystem system = new DimensionRepository().loadSystem(systemId);
        fpmContext.put("fundSystem", system);
        // Members of all dimensions are flattened into one map keyed by id; Collectors.toMap
        // throws IllegalStateException if two members share an id.
        Map<Long, DimMember> dimMemberMap = system.getDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        fpmContext.put("dimMemberMap", dimMemberMap);
    }

    @Override
    public void done() {
        // Clears everything in the context, including the period id that doProcess set.
        FpmContext.get().clear();
    }

    /**
     * Builds a new list on each call, with this instance first.
     */
    @Override
    public List<TaskProcessServiceLifeCycleListener> getTaskProcessServiceListeners() {
        return ListHelper.asList(this, new RepeatTaskIgnoreTaskProcessServiceLifeCycleListenerImpl(), new ReportPlanIdempotenceAuditUnAuditListenerImpl());
    }
}

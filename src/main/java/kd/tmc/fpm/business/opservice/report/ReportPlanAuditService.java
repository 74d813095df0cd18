/*
 * Audits fund plan reports. The audit runs at once when the report mutex lock was acquired in
 * beforeProcess; when it was not, main-table reports with a lock request are queued as sequential
 * tasks on a message queue. beforeProcess builds and tries the lock, and process then either
 * audits or queues. For queued plans, beforeCommit writes the submitted status to the database,
 * and onReturnOperation releases the lock. FpmContext carries the fund system, the dimension
 * member map and the period id to the audit calls, and process clears it when it ends.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mq.TMCMQPublisher;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskHandleServiceImpl;
import kd.tmc.fpm.business.opservice.report.mutex.MutexRequestInfo;
import kd.tmc.fpm.business.opservice.report.mutex.ReportMutexLockService;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * The lock service is created per operation in beforeProcess. Its isLocked result picks the path
 * in both process and beforeCommit, so those two methods need beforeProcess to have run first.
 */
public class ReportPlanAuditService extends AbstractTmcBizOppService {

    private final ReportBizService reportBizService = new ReportBizService();
    private final TaskHandleService taskHandleService = new TaskHandleServiceImpl();
    /**
     * Stays null until beforeProcess runs, which is why onReturnOperation checks it before
     * unlocking.
     */
    private ReportMutexLockService reportMutexLockService;
    private final IDataSaveService dataSaveService = new DataSaveServiceImpl();

    /**
     * Handed to MutexRequestInfo.getMutexRequestInfoList in beforeProcess and read by report org
     * id in doAudit. For an org with no entry, get returns null, and null is passed as the summary
     * config argument of auditReport.
     */
    private final Map<Long, Long> sumConfigReportIdMap = new HashMap<>(16);


    /**
     * Adds the fields the audit reads. template.ismaintable chooses between the main-table and
     * single-table paths, and templatebak.templateid, reportperiod.id and reportorg.id drive the
     * sub-report query. billno appears in error messages.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("informant");
        selector.add("initflag");
        selector.add("bodysys");
        selector.add("billno");
        selector.add("id");
        selector.add("name");
        selector.add("declaredeadline");
        selector.add("template.templatetype");
        selector.add("template.ismaintable");
        selector.add("reportorg.id");
        selector.add("templatebak.templateid");
        selector.add("reportperiod.reporttype.id");
        selector.add("reportperiod.id");
        return selector;
    }

    /**
     * The context is fetched before the try, so the finally clears that same instance even when
     * the audit or queueing throws.
     */
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        FpmContext fpmContext = FpmContext.get();
        try {
            initFpmContextIfNeed(dynamicObjects);
            // When the lock was not acquired, the work is split. Non-main reports are still
            // audited here, and main reports with a lock request become queued tasks.
            if(!reportMutexLockService.isLocked()) {
                sendMessageIfMainReport(dynamicObjects);
                return;
            }
            doProcessWithInLock(dynamicObjects);
        } finally {
            fpmContext.clear();
        }
    }

    /**
     * Used only when the lock is held. Reports are audited one by one, and a failure on one report
     * does not stop the rest.
     */
    private void doProcessWithInLock(DynamicObject[] dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            doAudit(dynamicObject);
        }
    }

    /**
     * Audits one report together with its sub-reports. A failure is added as an error against the
     * report's primary key, marks the whole operation unsuccessful, and resets billstatus to the
     * submitted value.
     */
    private void doAudit(DynamicObject dynamicObject) {
        FpmContext fpmContext = FpmContext.get();
        List<Long> subReportIdList = getSubReportIdList(dynamicObject);
        // 设置fpmContext的periodId
        long periodId = dynamicObject.getLong("reportperiod.id");
        // The period goes into the shared context, where the audit call can read it; this put must
        // happen before auditReport.
        fpmContext.put("periodId", periodId);
        long reportOrgId = dynamicObject.getLong("reportorg.id");
        // The final flag tells auditReport whether this is a main table. For a non-main report the
        // sub-report list is empty.
        FpmOperateResult<Void> audit = reportBizService.auditReport(dynamicObject.getLong("id"), subReportIdList, sumConfigReportIdMap.get(reportOrgId), dynamicObject.getBoolean("template.ismaintable"));
        if (!audit.isSuccess()) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setMessage(dynamicObject.get("billno") + ":" + String.join(";", audit.getMessageList()));
            operateErrorInfo.setPkValue(dynamicObject.getPkValue());
            operationResult.addErrorInfo(operateErrorInfo);
            operationResult.setSuccess(false);
            dynamicObject.set("billstatus", BillStatusEnum.SUBMIT.getValue());
        }
    }

    /**
     * Returns an empty list for a non-main report. For a main report it loads the fpm_report rows
     * that meet three conditions: their parent template is this report's backed-up template id,
     * their period matches, and their org matches. Only their ids are returned. For example, two
     * matching child rows with ids 101 and 102 give [101, 102].
     */
    private List<Long> getSubReportIdList(DynamicObject dynamicObject) {
        List<Long> subIdList = new ArrayList<>(16);
        if (!dynamicObject.getBoolean("template.ismaintable")){
            return subIdList;
        }
        String selectFields = String.join(",", "id", "name", "billstatus");
        DynamicObject[] subReportDYArr = TmcDataServiceHelper.load("fpm_report", selectFields,
                new QFilter[]{new QFilter("parenttemplate.id", "=", dynamicObject.get("templatebak.templateid")),
                        new QFilter("reportperiod", "=", dynamicObject.get("reportperiod.id")),
                        new QFilter("reportorg", "=", dynamicObject.get("reportorg.id"))});
        return Arrays.stream(subReportDYArr).map(item -> item.getLong("id")).collect(Collectors.toList());
    }

    private void sendMessageIfMainReport(DynamicObject[] dynamicObjects) {
        // 将预算方案锁定信息转为map
        List<MutexRequestInfo> mutexRequestInfoList = reportMutexLockService.getMutexRequestInfoList();
        // Pre-generates one id for each lock request, and each queued task takes the next one with
        // poll. Three requests, for example, give three ids, and at most three main reports can
        // find a request in the map.
        Deque<Long> deque = CommonUtils.batchGenerateIds(mutexRequestInfoList.size());
        // Indexes the requests by report plan id. When two requests share an id, the merge
        // function keeps the first.
        Map<Long, MutexRequestInfo> mutexRequestInfoMap = mutexRequestInfoList.stream()
                .collect(Collectors.toMap(MutexRequestInfo::getReportPlanId, Function.identity(), (a, b) -> a));
        for (DynamicObject dynamicObject : dynamicObjects) {
            boolean mainTable = dynamicObject.getBoolean("template.ismaintable");
            long reportId = dynamicObject.getLong("id");
            // A non-main report is audited at once with no sub-reports and no summary config. The
            // error handling is the same as in doAudit.
            if(!mainTable){
                // 单表提交
                FpmOperateResult<Void> singleAudit = reportBizService.auditReport(reportId, Collections.emptyList(), null, false);
                if (!singleAudit.isSuccess()) {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setMessage(dynamicObject.get("billno") + ":" + String.join(";", singleAudit.getMessageList()));
                    operateErrorInfo.setPkValue(dynamicObject.getPkValue());
                    operationResult.addErrorInfo(operateErrorInfo);
                    operationResult.setSuccess(false);
                    dynamicObject.set("billstatus", BillStatusEnum.SUBMIT.getValue());
                }
                continue;
            }
            MutexRequestInfo mutexRequestInfo = mutexRequestInfoMap.get(reportId);
            List<Long> subReportIdList = getSubReportIdList(dynamicObject);
            // A main report with no lock request of its own is audited in place, the same way as
            // on the locked path.
            if(mutexRequestInfo == null){
                doAudit(dynamicObject);
                continue;
            }
            // The task payload starts from the request's own fields. It then adds the sub-report
            // ids joined by commas (for example "101,102"), the system id and the period id, so
            // the consumer can rebuild the audit call.
            Map<String, String> taskInfoMap = mutexRequestInfo.toMap();
            taskInfoMap.put("subIdList", subReportIdList.stream().map(StringHelper::getStringValue).collect(Collectors.joining(",")));
            taskInfoMap.put("systemId", String.valueOf(dynamicObject.getLong("bodysys.id")));
            long periodId = dynamicObject.getLong("reportperiod.id");
            taskInfoMap.put("periodId", String.valueOf(periodId));
            // Queued tasks are grouped by the report id that the request waits on. A task starts
            // in WAITING status with a task number of 0.
            TaskRecord taskRecord = TaskRecord.builder()
                    .id(deque.poll())
                    .taskType(TaskType.REPORT_PLAN_AUDIT.name())
                    .objectId(reportId)
                    .name("reportPlanAudit")
                    .taskNum(0)
                    .createTime(new Date())
                    .groupId(mutexRequestInfo.getWaitLockReportId())
                    .objectEntityNumber("fpm_report")
                    .status(TaskStatus.WAITING.name())
                    .taskInfo(SerializationUtils.toJsonString(taskInfoMap))
                    .build();
            // After the save, the record is published as JSON on the local sequential task queue,
            // and the later audit is driven from there.
            taskHandleService.saveTaskIfNotRepeat(taskRecord);
            TMCMQPublisher.sendFpmDefaultMsg(MQBusinessTypeEnum.LOCAL_SEQUENT_TASK, SerializationUtils.toJsonString(taskRecord));
        }
    }

    /**
     * Does nothing when the lock was held. Otherwise, for every lock request, it writes the report
     * process SUBMIT value to t_fpm_report, so that queued plans show as submitted. It then sets a
     * hidden "processing, check later" message on the operation result.
     */
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        if(reportMutexLockService.isLocked()){
            return;
        }
        List<MutexRequestInfo> mutexRequestInfoList = reportMutexLockService.getMutexRequestInfoList();
        // 更新预算查询为已提交状态
        dataSaveService.updateAndCheckResult(
                () -> "update t_fpm_report set fbillstatus=? where fid=?",
                mutexRequestInfoList,
                (t, d) -> {
                    d.add(ReportProcessStatus.SUBMIT.getValue());
                    d.add(t.getReportPlanId());
                });
        String message = ResManager.loadKDString("数据正在处理中，请稍后查看。", "ReportPlanAuditService_0", "tmc-fpm-business");
        this.getOperationResult().setMessage(message);
        this.getOperationResult().setShowMessage(false);
    }

    /**
     * Does its work only when at least one selected report is a main table. The fund system is
     * loaded from the first entity's bodysys.id, so all selected reports are expected to share one
     * system.
     */
    private void initFpmContextIfNeed(DynamicObject[] dynamicObjects) {
        Optional<DynamicObject> first = Arrays.stream(dynamicObjects)
                .filter(dy -> dy.getBoolean("template.ismaintable"))
                .findFirst();
        if(!first.isPresent()){
            return;
        }
        FpmContext fpmContext = FpmContext.get();
        FundPlanSystem system = new DimensionRepository().loadSystem(dynamicObjects[0].getLong("bodysys.id"));
        fpmContext.put("fundSystem", system);
        // Flattens the members of every dimension into an id-to-member map. Collectors.toMap
        // throws IllegalStateException if two members share an id.
        Map<Long, DimMember> dimMemberMap = system.getDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        fpmContext.put("dimMemberMap", dimMemberMap);
    }

    /**
     * Builds the lock requests from the selected entities and sumConfigReportIdMap, then tries to
     * lock. The outcome is not returned; later steps read it through isLocked.
     */
    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        super.beforeProcess(dataEntities);
        reportMutexLockService = new ReportMutexLockService(MutexRequestInfo.getMutexRequestInfoList(
                dataEntities.stream()
                        .map(ExtendedDataEntity::getDataEntity)
                        .collect(Collectors.toList()), sumConfigReportIdMap));
        reportMutexLockService.tryLock();
    }

    /**
     * Unlocks on return, whatever the outcome of the operation.
     */
    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        // 解锁预算方案
        if(Objects.nonNull(reportMutexLockService)){
            reportMutexLockService.unLock();
        }
    }
}

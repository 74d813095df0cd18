/*
 * Unaudits report records, coordinating through a mutex lock service built for each operation.
 * beforeProcess builds the ReportMutexLockService from the selected records and calls tryLock;
 * SERVICE calls get an empty one with no tryLock. When isLocked is true, process unaudits every
 * record directly. Otherwise, each record that has mutex request info is queued as a waiting
 * sequential task, and beforeCommit writes the audit status for those requests. onReturnOperation
 * releases the lock. process and beforeCommit dereference the lock service, so beforeProcess must
 * run first.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mq.TMCMQPublisher;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskHandleServiceImpl;
import kd.tmc.fpm.business.opservice.report.mutex.MutexRequestInfo;
import kd.tmc.fpm.business.opservice.report.mutex.ReportMutexLockService;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;

public class ReportPlanUnAuditService extends AbstractTmcBizOppService {

	private final ReportBizService reportBizService = new ReportBizService();
	private final ReportRepository repository = new ReportRepository();
	/**
	 * Assigned only in beforeProcess and null until then.
	 */
	private ReportMutexLockService reportMutexLockService;
	private final IDataSaveService dataSaveService = new DataSaveServiceImpl();
	private final TaskHandleService taskHandleService = new TaskHandleServiceImpl();
	/**
	 * Adds id and billno, which doUnAudit reads to load the report and to prefix error messages.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("bodysys");
		selector.add("billno");
		selector.add("id");
		selector.add("template.ismaintable");
		selector.add("reportorg");
		selector.add("reportperiod.reporttype.id");
		selector.add("reportperiod.id");
		return selector;
	}
	
	public void process(DynamicObject[] dynamicObjects) throws KDException {
		String reportOpType = getOperationVariable().get("ReportOpType");
		// 服务调用时不在此处理
		if(ReportOpType.SERVICE.getNumber().equals(reportOpType)) {
			return;
		}
		// Records are unaudited here only when isLocked is true; otherwise they go through
		// sendMessageIfMainReport.
		if(!reportMutexLockService.isLocked()) {
			sendMessageIfMainReport(dynamicObjects);
			return;
		}

		for (DynamicObject dynamicObject : dynamicObjects) {
			doUnAudit(dynamicObject);
		}
	}

	private void doUnAudit(DynamicObject dynamicObject) {
		Report report = repository.loadReportWithAllDimension(dynamicObject.getLong("id"));
		FpmOperateResult unAudit = reportBizService.unAuditReport(report, ReportOpType.OP);
		if(!unAudit.isSuccess()){
			// On failure, the messages are joined after the bill number, as in "B001:msg1;msg2".
			// The whole operation is then marked failed, and billstatus on the record is set back
			// to the audited value.
			String errMsg = dynamicObject.get("billno") + ":" + String.join(";", unAudit.getMessageList());
			OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
			operateErrorInfo.setLevel(ErrorLevel.Error);
			operateErrorInfo.setMessage(errMsg);
			operateErrorInfo.setPkValue(dynamicObject.getPkValue());
			operationResult.addErrorInfo(operateErrorInfo);
			operationResult.setSuccess(false);
			dynamicObject.set("billstatus", BillStatusEnum.AUDIT.getValue());
		}
	}

	private void sendMessageIfMainReport(DynamicObject[] dynamicObjects) {
		List<MutexRequestInfo> mutexRequestInfoList = reportMutexLockService.getMutexRequestInfoList();
		// One id is generated per mutex request, and each queued task polls one of them.
		Deque<Long> deque = CommonUtils.batchGenerateIds(mutexRequestInfoList.size());
		// Keyed by report plan id; if two requests share an id, the first one is kept.
		Map<Long, MutexRequestInfo> mutexRequestInfoMap = mutexRequestInfoList.stream().collect(Collectors.toMap(MutexRequestInfo::getReportPlanId, Function.identity(), (a,b) -> a));

		for (DynamicObject dynamicObject : dynamicObjects) {
			long reportId = dynamicObject.getLong("id");
			MutexRequestInfo mutexRequestInfo = mutexRequestInfoMap.get(reportId);
			// Records without a mutex request are unaudited immediately instead of queued.
			if(Objects.isNull(mutexRequestInfo)){
				doUnAudit(dynamicObject);
				continue;
			}
			// The task is grouped under the report id it waits on, and it carries the request's
			// map as JSON in taskInfo.
			TaskRecord taskRecord = TaskRecord.builder().id(deque.poll())
					.taskType(TaskType.REPORT_PLAN_UN_AUDIT.name())
					.objectId(reportId)
					.name("reportPlanUnAudit").taskNum(0)
					.createTime(new Date())
					.groupId(mutexRequestInfo.getWaitLockReportId())
					.objectEntityNumber("fpm_report")
					.status(TaskStatus.WAITING.name())
					.taskInfo(SerializationUtils.toJsonString(mutexRequestInfo.toMap()))
					.build();
			// The task is saved only if it is not a repeat. The serialized task is then published
			// on the local sequential task queue.
			taskHandleService.saveTaskIfNotRepeat(taskRecord);
			TMCMQPublisher.sendFpmDefaultMsg(MQBusinessTypeEnum.LOCAL_SEQUENT_TASK, SerializationUtils.toJsonString(taskRecord));
		}
	}

	@Override
	public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
		super.beforeCommit(dataEntities);
		// The status update and the deferred message apply only when isLocked is false, which is
		// the path where records were queued.
		if(reportMutexLockService.isLocked()) {
			return;
		}
		List<MutexRequestInfo> mutexRequestInfoList = reportMutexLockService.getMutexRequestInfoList();
		// 更新报表单据状态
		dataSaveService.updateAndCheckResult(() ->
				"update t_fpm_report set fbillstatus=? where fid=?", mutexRequestInfoList,
				(t, d) -> {
					d.add(ReportProcessStatus.AUDIT.getValue());
					d.add(t.getReportPlanId());
				});

		String message = ResManager.loadKDString("数据正在处理中，请稍后查看。", "ReportPlanUnAuditService_0", "tmc-fpm-business", new Object[0]);
		// The message tells the user that processing continues later, and setShowMessage is set to
		// false.
		getOperationResult().setMessage(message);
		getOperationResult().setShowMessage(false);
	}

	@Override
	public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
		super.beforeProcess(dataEntities);
		String reportOpType = getOperationVariable().get("ReportOpType");
		// SERVICE calls get a lock service over an empty list, and no tryLock is attempted.
		if(ReportOpType.SERVICE.getNumber().equals(reportOpType)) {
			reportMutexLockService = new ReportMutexLockService(Collections.emptyList());
			return;
		}
		// Mutex request info is derived from the data entities of all selected records before
		// tryLock is attempted.
		reportMutexLockService = new ReportMutexLockService(MutexRequestInfo.getMutexRequestInfoList(dataEntities.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList())));
		reportMutexLockService.tryLock();
	}
	
	@Override
	public void onReturnOperation(IOperationResult e) throws KDException {
		// 释放锁
		super.onReturnOperation(e);
		// The null check covers an operation that returns before beforeProcess has assigned the
		// service.
		if(Objects.nonNull(reportMutexLockService)){
			reportMutexLockService.unLock();
		}
	}
}
